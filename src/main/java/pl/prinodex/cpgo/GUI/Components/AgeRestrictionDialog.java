/*
 * Presents a bottom-anchored list of parental age limits and stores the chosen one. onCreateView
 * inflates the layout, styles the dialog window and calls setupListView. setupListView fills the
 * list, checks the entry that matches the value in AppSettings and attaches ageSelectionListener.
 * A tap saves the new limit to AppSettings at once. After a short delay it notifies the
 * AgeRestrictionListener given through setListener and closes the dialog.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.GUI.Components.ListViews.SelectionListView;
import pl.prinodex.cpgo.R;

public class AgeRestrictionDialog extends DialogFragment {

    /**
     * Labels for the list entries; the no-limit entry shows a localized string rather than
     * AGE_LIMIT_NONE.
     */
    public static final String AGE_LIMIT_NONE = "0";
    public static final String AGE_LIMIT_7 = "7";
    public static final String AGE_LIMIT_12 = "12";
    public static final String AGE_LIMIT_16 = "16";
    public static final String AGE_LIMIT_18 = "18";

    private static final String TAG = "a";

    private LinearLayout contentLayout;
    private List<String> ageLabels = new ArrayList<>();
    private SelectionListView listView;
    private AgeRestrictionListener listener;

    /**
     * Maps the tapped label to an age: the localized no-limit label gives 0, and any other label
     * is parsed, so "16" gives 16. The setting is written immediately, while the listener call and
     * the dismissal are posted 500 ms later on the main thread.
     */
    private SelectionListView.OnSelectionListener ageSelectionListener = new SelectionListView.OnSelectionListener() {
        @Override
        public boolean onSelect(Pair<String, Double> itemKey, int position) {
            AppLog.verbose(TAG, "age restriction selected: " + itemKey.first);

            int selectedAge = 0;

            if (!itemKey.first.equals(getString(R.string.settings_parental_control_no_limit)))
                selectedAge = Integer.parseInt(itemKey.first);

            AppSettings.getInstance().setParentalControl(selectedAge);
            final int finalSelectedAge = selectedAge;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onAgeSelected(finalSelectedAge);

                    dismissAllowingStateLoss();
                }
            }, 500);

            return true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.age_restrictions_options_menu, container, false);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.age_restrictions_options_menu_layout);

        // The no-title feature has to be requested before show() adds content. The layout
        // parameters are copied from the current window so that only the width, height, bottom
        // gravity and sliding animation change.
        Dialog d = getDialog();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom( d.getWindow().getAttributes() );
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = R.style.SlidingAnimation;

        setupListView();

        d.show();
        d.getWindow().setAttributes(lp);
        // A zero colour is fully transparent, so only the inflated layout is visible.
        d.getWindow().setBackgroundDrawable( new ColorDrawable(0) );

        return rootView;
    }

    public void setListener (AgeRestrictionListener listener) {
        this.listener = listener;
    }

    private void setupListView () {
        listView = (SelectionListView) contentLayout.findViewById(R.id.list_view);
        listView.setListViewResource(R.layout.list_selection_element);
        listView.setShowBorderDividers(true);

        ageLabels.add(getString(R.string.settings_parental_control_no_limit));
        ageLabels.add(AGE_LIMIT_7);
        ageLabels.add(AGE_LIMIT_12);
        ageLabels.add(AGE_LIMIT_16);
        ageLabels.add(AGE_LIMIT_18);

        listView.setItems(ageLabels, null);

        // The stored age is looked up by its decimal text; a value with no matching label, such as
        // 5, falls back to index 0, the no-limit entry.
        int selectedAge = AppSettings.getInstance().getParentalControl();
        int selectItemIndex = ageLabels.indexOf(Integer.toString(selectedAge));

        if (selectItemIndex == -1)
            selectItemIndex = 0;

        listView.setItemChecked(selectItemIndex, true);
        listView.setOnSelectionListener(ageSelectionListener);
    }

    public interface AgeRestrictionListener {
        void onAgeSelected(int age);
    }
}
