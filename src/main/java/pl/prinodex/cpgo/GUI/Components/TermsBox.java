package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.R;

/**
 * A rule to accept: a check box and the rule's text. Checking reports
 * {@link #ACTION_CHECKED} and unchecking {@link #ACTION_UNCHECKED}, both with the box's index;
 * tapping the text reports {@link #ACTION_OPEN_RULE} with the rule.
 */
public class TermsBox extends LinearLayout {

    public static final int ACTION_CHECKED = 0;
    public static final int ACTION_UNCHECKED = 1;
    public static final int ACTION_OPEN_RULE = 2;

    public interface ActionListener {
        void onAction(int type, Object param);
    }

    private CheckBox checkBox;
    private TextView textView;
    private Rule rule;
    private int index;
    private ActionListener listener;

    public TermsBox(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        checkBox = new CheckBox(context);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.cpgo_highlight_orange));
        // Zero width with weight 1 gives the text all the room the box leaves, so a long consent
        // text wraps instead of pushing the box away.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    // The index is boxed to an Integer as the action's parameter.
                    listener.onAction(isChecked ? ACTION_CHECKED : ACTION_UNCHECKED, index);
                }
            }
        });
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && rule != null) {
                    listener.onAction(ACTION_OPEN_RULE, rule);
                }
            }
        });
    }

    /**
     * Shows the rule's consent text (its name when it has none); index is reported back with the
     * check actions.
     */
    public void setRule(Rule rule, int index) {
        this.rule = rule;
        this.index = index;
        // The rule must not be null. An empty consent text counts as none and shows the name.
        String text = rule.getAgreeDescription();
        textView.setText(text != null && text.length() > 0 ? text : rule.getName());
    }

    /**
     * Sets the box without reporting it; null leaves it unchecked.
     */
    public void setChecked(Boolean checked) {
        ActionListener current = listener;
        // The box calls its change listener synchronously, and that listener reads this field when
        // it runs. Clearing the field for the call keeps a set from code from being reported as a
        // user's check, and the previous listener is put back afterwards.
        listener = null;
        checkBox.setChecked(checked != null && checked);
        listener = current;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setOnActionListener(ActionListener listener) {
        this.listener = listener;
    }
}
