/*
 * Shows a two-page settings menu in a dialog sized to the whole screen. The main page lists the
 * SettingItem rows given to setItems. Tapping a row refills the same RecyclerView with that
 * setting's options as ChoiceItems and shows a back arrow. Picking an option notifies the
 * setting's option listener, stores the choice on the setting and closes the dialog. The page
 * field decides whether back, from the arrow or the system key, closes the dialog or returns to
 * the main list.
 */
package pl.prinodex.cpgogui.dialogs;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgogui.CheckItemAdapter;
import pl.prinodex.cpgogui.DividerDecoration;
import pl.prinodex.cpgogui.R;
import pl.prinodex.cpgogui.SettingItemAdapter;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.utils.ScreenUtils;

public class SettingsDialog extends DialogFragment {
    private ItemSelectionListener selectionListener;
    private DismissListener dismissListener;
    private RecyclerView recyclerView;
    private List<DialogItem> items;
    private ImageView backButton;
    private ImageView closeButton;



    /**
     * Tracks which list the shared RecyclerView is showing, so handleBack knows whether to close
     * the dialog or go up a level.
     */
    private enum Page {
        MAIN, SETTING
    }

    private Page page;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
        }
    };


    /**
     * Main-page items must be SettingItem instances, because the cast below fails for any other
     * DialogItem.
     */
    ItemSelectionListener subMenuListener = new ItemSelectionListener() {
        @Override
        public void onItemSelected(DialogItem item, int position) {
            CheckItemAdapter adapter = new CheckItemAdapter();
            final SettingItem settingItem = (SettingItem) item;
            List<String> options = settingItem.item.getOptions();

            final PlayerControls.SettingItem setting = settingItem.getItem();

            List<DialogItem> choiceItems = new ArrayList<>();
            for (String option : options) {
                // The checked state is rebuilt from the setting on each visit, so a value stored
                // by an earlier pick appears as checked.
                choiceItems.add(new ChoiceItem(option, setting.getSelected().equals(option)));
            }
            adapter.setItemListener(new ItemSelectionListener() {
                @Override
                public void onItemSelected(DialogItem item, int position) {
                    PlayerControls.OptionListener optionListener = setting.getSettingChanged();
                    ChoiceItem choiceItem = (ChoiceItem) item;
                    // The listener runs before the stored selection changes, so getSelected still
                    // returns the previous option while it runs.
                    optionListener.onOptionChanged(choiceItem.getTitle());

                    // Update current player controls configuration when setting changed
                    setting.setSelected(choiceItem.getTitle());

                    dismiss();
                }
            });
            adapter.setItems(choiceItems);
            // Only the adapter is swapped; the divider decoration added in onCreateView stays on
            // the view.
            recyclerView.setAdapter(adapter);
            backButton.setVisibility(View.VISIBLE);
            page = Page.SETTING;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Sends the system back key through the same page logic as the on-screen arrow,
                // instead of always dismissing.
                handleBack();
            }

            @Override
            protected void onStop() {
                // There is no null check here, so a dismiss listener must be set before the dialog
                // stops.
                dismissListener.onDismiss();
                super.onStop();
            }
        };
    }

    private void handleBack() {
        if (page == Page.MAIN) {
            dismiss();
        } else {
            showMainMenu();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_player_settings, container, false);

        // Runs before the dialog receives its content view, which a window feature request
        // requires.
        requestNoTitle();

        page = Page.MAIN;

        backButton = (ImageView) view.findViewById(R.id.player_settings_back_arrow);

        closeButton = (ImageView) view.findViewById(R.id.cpgo_gui_close);
        closeButton.setOnClickListener(closeClickListener);

        recyclerView = (RecyclerView) view.findViewById(R.id.player_dialog_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        backButton.setOnClickListener(backClickListener);

        // Needs recyclerView and backButton from the lookups above, so it must stay after them.
        showMainMenu();

        // true means the last attached row also gets a divider.
        DividerDecoration dividerDecoration = new DividerDecoration(ContextCompat.getDrawable(getContext(), R.drawable.shape), true);
        recyclerView.addItemDecoration(dividerDecoration);

        return view;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    void requestNoTitle() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    void showMainMenu() {
        SettingItemAdapter adapter = new SettingItemAdapter();
        adapter.setItemListener(selectionListener);
        // items is read again each time the main page is shown, so setItems must be called before
        // the view is created.
        adapter.setItems(items);
        adapter.setItemListener(subMenuListener);
        recyclerView.setAdapter(adapter);
        page = Page.MAIN;
        backButton.setVisibility(View.GONE);
    }

    public void setItems(List<DialogItem> items) {
        this.items = items;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size can change with the configuration, for example on rotation, so the window is
        // resized to the new values.
        applyWindowLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        applyWindowLayout();
    }

    protected void applyWindowLayout() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Full screen width and height from ScreenUtils, with a transparent background so that
            // only the inflated layout is drawn.
            getDialog().getWindow().setLayout(ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenHeight());
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
            windowParams.windowAnimations = R.style.SlidingAnimation;
            getDialog().getWindow().setAttributes(windowParams);
        }

    }

    public void setSelectionListener(ItemSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
