/*
 * A labelled checkbox row. It inflates its own layout inside itself and binds the label and the
 * box through ButterKnife, and a tap on the label flips the box. Callers set the label with
 * setName and read the state with isChecked. getText returns the stored name.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import pl.prinodex.cpgo.R;

public class CheckboxComponent extends LinearLayout {

    @BindView(R.id.checkbox_component_text)
    TextView mTextView;
    @BindView(R.id.checkbox_component_checkbox)
    CheckBox mCheckBox;
    private String text;

    public CheckboxComponent(Context context) {
        super(context);
        initViews();
    }

    public CheckboxComponent(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CheckboxComponent(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setName(String text) {
        this.text = text;
        mTextView.setText(this.text);
    }

    private void initViews() {
        // The layout is inflated without a parent, so its root gets no layout params here. It is
        // attached just below with explicit MATCH_PARENT params and margin_xsmall padding on every
        // side.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.checkbox_component, null, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int padding = (int) getResources().getDimension(R.dimen.margin_xsmall);
        v.setPadding(padding, padding, padding, padding);
        addView(v, layoutParams);
        // Binding must come after addView, because the bound views are looked up under this
        // component.
        ButterKnife.bind(this);
        // At construction, text is still null, since setName can only run once the constructor has
        // returned.
        mTextView.setText(text);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @OnClick(R.id.checkbox_component_text)
    public void click() {
        mCheckBox.setChecked(!mCheckBox.isChecked());
    }

    public String getText() {
        return text;
    }

    /**
     * Only 1 checks the box; 0, 2 or any other value clears it.
     */
    public void setChecked(int isCheck) {
        mCheckBox.setChecked(isCheck == 1);
    }

}
