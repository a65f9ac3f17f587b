/*
 * Progress bar that, in each of its three constructors, switches itself to indeterminate mode and
 * uses an animated drawable resource as its spinner.
 */
package pl.prinodex.cpgogui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import pl.prinodex.cpgogui.R;

public class LoadingWheel extends ProgressBar {
    /**
     * Field initializers run after the superclass constructor returns and before the rest of the
     * constructor body, so this value is already set when setLoadingWheelAnimation reads it.
     */
    private int animationRes = R.drawable.loading_wheel_animation;

    public LoadingWheel(Context context) {
        super(context);
        setLoadingWheelAnimation(context);
    }

    public LoadingWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLoadingWheelAnimation(context);
    }

    public LoadingWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLoadingWheelAnimation(context);
    }

    private void setLoadingWheelAnimation(Context context) {
        setIndeterminate(true);
        setIndeterminateDrawable(context.getResources().getDrawable(animationRes));
    }

    /**
     * When the view has no layout params yet, nothing changes.
     */
    private void setLayoutSize(int width, int height) {
        try {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.width = width;
                params.height = height;
                setLayoutParams(params);
            }
        } catch (Exception e) {
        }

    }
}
