package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;

/**
 * Stands in for an access option's button while its payment state is being loaded: a loading
 * wheel, centred.
 */
public class PaymentLoading extends FrameLayout {

    public PaymentLoading(Context context) {
        super(context);
        LoadingWheel wheel = new LoadingWheel(context);
        // WRAP_CONTENT with CENTER keeps the wheel at its own size, centred in the space the
        // button occupied.
        addView(wheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
