/*
 * A TextView whose measuring never lets an exception escape onMeasure. Any exception from the
 * standard measuring is caught and logged, and the view then measures as zero by zero, so the rest
 * of the layout continues without it.
 */
package pl.prinodex.flexigui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class SecureTextView extends TextView {

    private static final String LOG_TAG = "TextViewCrash";

    public SecureTextView(Context context) {
        super(context);
    }

    public SecureTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            // View requires setMeasuredDimension to be called before onMeasure returns, otherwise
            // measure throws IllegalStateException; 0 by 0 meets that rule and hides the view.
            this.setMeasuredDimension(0, 0);
            Log.e(getClass().getName(), "Message " + e.getMessage());
            String textViewId = "TextView ID "  + (Integer.valueOf(this.getId()).toString());
        }
    }

}
