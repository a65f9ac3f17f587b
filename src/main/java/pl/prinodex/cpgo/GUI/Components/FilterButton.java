/*
 * A removable chip that shows a filter's label next to a close control. It carries the Filter it
 * stands for, plus an integer type set by the caller. Tapping the close control passes this button
 * to the OnCloseListener, so the listener can tell which chip to remove; with no listener, the tap
 * is ignored.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;

public class FilterButton extends LinearLayout {

    /**
     * Holds this button so that the anonymous click listener can pass it to onClose.
     */
    private FilterButton self;

    private TextView textView;

    private View closeButton;
    private View closeIcon;

    private OnCloseListener closeListener;

    private Filter filter;

    private int type;

    public FilterButton(Context context, String buttonText, Filter newFilter) {
        super(context);
        filter = newFilter;
        setViews(buttonText);
        bindListeners();
    }

    public void setType(int newType){
        type = newType;
    }

    public int getType(){ return type; }

    public void setOnCloseListener(OnCloseListener listener){
        closeListener = listener;
    }

    public String getText(){
        return (String) textView.getText();
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Narrows the label so that the text, the margin and the close icon fit within maxWidth, and
     * lets long text scroll. For example, maxWidth 600 with a 16 px margin and a 40 px icon gives
     * a 544 px label.
     */
    public void setMarquee(int maxWidth){
        closeIcon.measure(0, 0);
        int buttonWidth = maxWidth - getContext().getResources().getDimensionPixelSize(R.dimen.margin_normal) - closeIcon.getMeasuredWidth();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.width = buttonWidth;
        textView.setLayoutParams(params);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee only runs while the TextView is selected.
        textView.setSelected(true);
    }

    private void setViews(String buttonText){
        self = this;

        inflate(getContext(), R.layout.component_btn_filter, this);

        textView = (TextView) findViewById(R.id.component_btn_filter_text);
        textView.setText(buttonText);
        closeButton = findViewById(R.id.component_btn_filter_close_btn);
        closeIcon = findViewById(R.id.component_btn_filter_close_btn_x);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(closeClickListener);
    }


    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (closeListener != null){
                closeListener.onClose(self);
            }
        }
    };

    public interface OnCloseListener{
        public void onClose(FilterButton currentButton);
    }

}
