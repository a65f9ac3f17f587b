/*
 * A small overlay inflated from seek_info that shows two text lines for a seek gesture: a time and
 * a second value, both given by the caller. It sets its own RelativeLayout params, so when it is
 * added to a RelativeLayout without explicit params it wraps its content and sits on the parent's
 * bottom edge.
 */
package pl.prinodex.flexigui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.prinodex.flexigui.R;

public class SeekLayout extends RelativeLayout {

    private TextView timeView;
    private TextView howMuchView;

    public SeekLayout(Context context)
    {
        super(context);
        initView();
    }

    public SeekLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public SeekLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.seek_info, this, false);
        setViews(root);
        addView(root);

        LayoutParams rlParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 equals RelativeLayout.TRUE, which turns the rule on.
        rlParams.addRule(ALIGN_PARENT_BOTTOM, -1);
        this.setLayoutParams(rlParams);
    }

    private void setViews(View root)
    {
        timeView = (TextView)root.findViewById(R.id.touch_seek_time);
        howMuchView = (TextView)root.findViewById(R.id.touch_seek_howmuch);
    }

    public void setSeekInfo(String time, String howmuch)
    {
        // The null checks let the layout omit either text view while the other is still updated.
        if (howMuchView != null)
            howMuchView.setText(howmuch);

        if (timeView != null)
            timeView.setText(time);
    }
}
