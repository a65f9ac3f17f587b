/*
 * A text view that gets a fixed padding in every constructor and sets its background colour
 * through setColor.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class TextWithBackground extends AppCompatTextView {
    public TextWithBackground(Context context){
        super(context);
        initialize();
    }

    public TextWithBackground(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize();
    }

    public TextWithBackground(Context context, AttributeSet attrs, int def){
        super(context, attrs, def);
        initialize();
    }

    /**
     * Pads 6 dp left and right and 2 dp top and bottom, converted to pixels; this replaces any
     * padding given in XML attributes.
     */
    private void initialize(){
        setPadding(ScreenUtils.dpToPx(6), ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(6), ScreenUtils.dpToPx(2));
    }

    public void setColor(int color){
        setBackgroundColor(color);
    }
}
