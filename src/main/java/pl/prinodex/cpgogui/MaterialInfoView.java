/*
 * Shows a material's title and description in a layout that fills its parent. GuiFragment adds it
 * to a RelativeLayout of modules, which is why its own layout params are RelativeLayout ones.
 */
package pl.prinodex.cpgogui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MaterialInfoView extends LinearLayout {

    private TextView titleView;
    private TextView descriptionView;


    public MaterialInfoView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The inflated root has no parent when inflated, so addView gives it default LinearLayout
        // params. Those params are then cast and changed to fill the view and centre vertically.
        View view = inflate(getContext(), R.layout.material_info_view, null);
        addView(view);
        LinearLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        titleView = (TextView) view.findViewById(R.id.material_info_title);
        descriptionView = (TextView) view.findViewById(R.id.material_info_desc);


        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(infoParams);
    }

    /**
     * Package-visible so GuiFragment can narrow the description when a next-material tile sits
     * beside it.
     */
    TextView getDescriptionTextView() {
        return descriptionView;
    }

    public void setTitle(String name) {
        titleView.setText(name);
    }

    /**
     * GuiFragment passes the media URL here as the description text.
     */
    public void setDescription(String url) {
        descriptionView.setText(url);
    }

}
