package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.prinodex.cpgo.R;

/**
 * An on/off mark (e.g. "available on the go" on cards): shows the "on" state image when active
 * and the plain divider image when not.
 */
public class StateIndicator extends ImageView {

    private boolean active;

    public StateIndicator(Context context) {
        super(context);
        setActive(false);
    }

    public StateIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor starts inactive, so an image given in XML is replaced by the divider
        // image.
        setActive(false);
    }

    public StateIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setActive(false);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Activated is set too, so drawables that react to the activated state follow it.
        setActivated(active);
        setImageResource(active ? R.drawable.placeholder_state_on : R.drawable.placeholder_divider);
    }
}
