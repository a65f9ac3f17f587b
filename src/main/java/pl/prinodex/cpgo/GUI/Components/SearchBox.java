/*
 * Builds its field and cancel button in code in each constructor, so it needs no layout file, and
 * passes their events to the one listener set with setOnEditTextListener. Events that happen while
 * no listener is set are dropped, not queued. The text watcher also fires for text set from code,
 * so setText and clearText reach onTextChanged as well.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

/**
 * A search field with a cancel button. Every change of the text is reported with
 * {@link SearchListener#onTextChanged}, the keyboard's search/enter action with
 * {@link SearchListener#onSearch}, the cancel button with {@link SearchListener#onCancel}.
 */
public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearch(String query);
        void onTextChanged(String text);
        void onCancel();
    }

    private EditText editText;
    private ImageButton cancelButton;
    /**
     * Read when each event happens, so it can be set or replaced at any time after construction.
     */
    private SearchListener listener;

    public SearchBox(Context context) {
        super(context);
        buildViews();
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews();
    }

    public SearchBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews();
    }

    /**
     * Called by every constructor. The field gets zero width with weight 1, so it takes all the
     * width the wrapped cancel button leaves, and the search IME option gives the keyboard a
     * search key.
     */
    private void buildViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(getContext());
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        cancelButton = new ImageButton(getContext());
        cancelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        cancelButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Reports the whole text after each edit: typing "ab" and then deleting "b" reports
            // "a", "ab", "a".
            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null when the action comes from the soft keyboard; a hardware enter
                // key sends a down and an up, and only the down counts, so one press gives one
                // onSearch.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    if (listener != null) {
                        listener.onSearch(editText.getText().toString());
                    }
                    // The action is consumed even when no listener is set; any other action
                    // returns false and is left to the default handling.
                    return true;
                }
                return false;
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setOnEditTextListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the text and puts the cursor after it.
     */
    public void setText(String text) {
        editText.setText(text);
        // The length is read back from the field, so the cursor lands after whatever text it now
        // holds; onTextChanged has already been reported by this point.
        editText.setSelection(editText.getText().length());
    }

    public void clearText() {
        // The listener gets onTextChanged with an empty string, like any other edit.
        editText.setText("");
    }

    public void setCursorVisible(boolean visible) {
        editText.setCursorVisible(visible);
    }

    /**
     * The light-on-dark look used over the channel grid.
     */
    public void applyStyle() {
        setBackgroundColor(getResources().getColor(R.color.cpgo_background_gray_dark));
        editText.setTextColor(getResources().getColor(R.color.white));
        editText.setHintTextColor(getResources().getColor(R.color.gray_unfocused));
        // getDimension already returns pixels for this screen, so the size is given in px; a plain
        // setTextSize would read it as sp and scale it a second time.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_normal));
    }
}
