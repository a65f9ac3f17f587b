/*
 * Small GUI helpers: one maps an age rating to its badge drawable, the other rebuilds a TextView's
 * link spans so that they draw bold and without an underline.
 */
package pl.prinodex.cpgo.GUI.Common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

/**
 * Provides utility methods commonly used by the GUI.
 */

public class GuiUtils
{
    /**
     * Only the ratings 7, 12, 16 and 18 have badges. Any other value, such as 0 or 15, returns
     * null, so callers must handle a missing drawable.
     */
    public static Drawable getAgeRatingDrawable(Context context, int ageRating)
    {
        Drawable d;
        switch ( ageRating )
        {
            case 7:
                d = context.getResources().getDrawable( R.drawable.age_7 );
                break;

            case 12:
                d = context.getResources().getDrawable( R.drawable.age_12 );
                break;

            case 16:
                d = context.getResources().getDrawable( R.drawable.age_16 );
                break;

            case 18:
                d = context.getResources().getDrawable( R.drawable.age_18 );
                break;

            default: d = null;
        }
        return d;
    }

    public void makeUrlSpansNoUnderline(TextView tv) {
        // The text is copied into a new SpannableString so spans can be swapped. getSpans returns
        // an array, so replacing spans inside the loop does not change what is iterated.
        Spannable spannable = new SpannableString(tv.getText());
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            // Start and end were read before removal, so the new span covers exactly the same
            // characters.
            spannable.setSpan(span, start, end, 0);
        }
        tv.setText(spannable);
    }

    /**
     * This is an inner, non-static class, so creating it needs a GuiUtils instance;
     * makeUrlSpansNoUnderline supplies one implicitly.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setFakeBoldText(true);
        }
    }

}
