/*
 * Wires a CheckboxComponent to its views. The constructor finds the checkbox and the label under
 * the source view, stores them in the component's fields, and routes label clicks to click()
 * through a debouncing listener. unbind reverses this once, clearing the fields and the listener.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.prinodex.cpgo.R;

public class CheckboxComponent_ViewBinding implements Unbinder {
    private CheckboxComponent target;

    private View view2131296480;

    @UiThread
    public CheckboxComponent_ViewBinding(CheckboxComponent target) {
        // With one argument, the component itself is the root that is searched for views.
        this(target, target);
    }

    @UiThread
    public CheckboxComponent_ViewBinding(final CheckboxComponent target, View source) {
        this.target = target;

        View view;
        target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.checkbox_component_checkbox, "field 'mCheckBox'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.checkbox_component_text, "field 'mTextView' and method 'click'");
        target.mTextView = Utils.castView(view, R.id.checkbox_component_text, "field 'mTextView'", TextView.class);
        // Kept so unbind can detach the click listener from the same label view.
        view2131296480 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CheckboxComponent target = this.target;
        // A second unbind finds target already null and throws, so each binding can be released
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCheckBox = null;
        target.mTextView = null;

        view2131296480.setOnClickListener(null);
        view2131296480 = null;
    }
}
