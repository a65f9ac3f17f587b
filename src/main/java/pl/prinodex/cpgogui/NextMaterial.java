/*
 * Shows a clickable tile with an image and title for the next material, taken from a
 * NextMaterialData. It places itself at the right edge, centred vertically, of a RelativeLayout
 * parent. A tap is delegated to the data's click listener.
 */
package pl.prinodex.cpgogui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class NextMaterial extends RelativeLayout implements View.OnClickListener {

    NextMaterialData data;

    /**
     * data is assigned before init() because setViews reads the image URL and title from it.
     */
    public NextMaterial(Context context, NextMaterialData data) {
        super(context);
        this.data = data;
        init();
    }

    public NextMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NextMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated without attaching, so the layout's own root params apply when it is added
        // below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.next_material_view, this, false);

        setViews(view);
        addView(view);

        setOnClickListener(this);

        // Wraps its content and sits at the right edge, centred vertically, within the
        // RelativeLayout it is added to.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        setLayoutParams(params);

    }

    private void setViews(View view) {
        SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.next_material_img);
        img.setImageURI(data.getImageUrl());

        TextView title = (TextView) view.findViewById(R.id.next_material_title);
        title.setText(data.getTitle());
    }

    /**
     * The click listener must be set in the data, because it is called without a check.
     */
    @Override
    public void onClick(View v) {
        data.getClickListener().onClick(v);
    }

}
