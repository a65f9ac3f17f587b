/*
 * Builds the main screen's top bar in code, with no layout file. Every constructor calls
 * buildViews, which adds, left to right, the menu button, the title, the clock and the search
 * button. The title takes the width the others leave. Text is set from outside: setToolbarTitle
 * sets the title, and the caller sets the clock through getClock().
 */
package pl.prinodex.cpgo.GUI.ActionBar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

/**
 * The main screen's top bar: the drawer (hamburger) button, the page title, the clock and the
 * search button. The buttons carry the ids {@code toolbar_hamburger} and {@code toolbar_search}
 * for the click listener set with {@link #setButtonsListener}.
 */
public class ActionBarMain extends LinearLayout {

    private ImageButton hamburgerButton;
    private TextView titleView;
    private TextView clockView;
    private ImageButton searchButton;

    public ActionBarMain(Context context) {
        super(context);
        buildViews();
    }

    public ActionBarMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews();
    }

    public ActionBarMain(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews();
    }

    private void buildViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.cpgo_background_gray_dark));
        // Bar height in pixels, used as both the width and the height of each button so they are
        // square.
        int height = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);

        hamburgerButton = new ImageButton(getContext());
        hamburgerButton.setId(R.id.toolbar_hamburger);
        hamburgerButton.setImageResource(R.drawable.selector_icon_menu);
        hamburgerButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        addView(hamburgerButton, new LayoutParams(height, height));

        titleView = new TextView(getContext());
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_big));
        // A single line keeps a long title from growing the bar's height.
        titleView.setSingleLine(true);
        // Width 0 with weight 1 gives the title all the space left after the fixed-size views,
        // which pushes the clock and search button to the right edge.
        LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = margin;
        addView(titleView, titleParams);

        clockView = new TextView(getContext());
        clockView.setTextColor(getResources().getColor(R.color.white));
        clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_normal));
        LayoutParams clockParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clockParams.rightMargin = margin;
        addView(clockView, clockParams);

        searchButton = new ImageButton(getContext());
        searchButton.setId(R.id.toolbar_search);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        addView(searchButton, new LayoutParams(height, height));
    }

    /**
     * A null title keeps the one shown.
     */
    public void setToolbarTitle(CharSequence title) {
        if (title != null) {
            titleView.setText(title);
        }
    }

    public void setButtonsListener(OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by view id; a later call
        // replaces the listener on both.
        hamburgerButton.setOnClickListener(listener);
        searchButton.setOnClickListener(listener);
    }

    public TextView getClock() {
        // Nothing in this class sets the clock's text, so it stays empty until the caller does.
        return clockView;
    }
}
