/*
 * Shows the player's settings as a list inside a fragment. The list is either a main list that
 * leads into subcategory lists or, for settings types 2 and 3, a single quality or audio language
 * list in a compact layout. onCreateView reads the arguments, inflates the matching layout, binds
 * views and listeners and fills the first screen, in that order, because each step uses fields the
 * step before sets. Row data comes from the SettingsManager singleton. Row clicks go through one
 * shared listener that reads the SettingsItem from the view tag, reports choices to
 * SettingsManager and swaps the adapter's list.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.Settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PlayerSettingsFragment extends Fragment {

    private static final String TAG = "PlayerSettingsFragment";
    /**
     * Gates the stack trace print in measureChild; while false, failures there are silent.
     */
    private static final boolean DEBUG = false;

    private View rootView;

    private RecyclerView recyclerView;
    private ImageView closeButton, backButton;
    private TextView titleView;
    private View titleBar, divider;

    private SettingsAdapter adapter;
    /**
     * Screen kind last set by setScreen; the item click listener branches on it to decide whether
     * a choice closes the panel.
     */
    private SettingsScreen currentScreen = SettingsScreen.MAIN;
    /**
     * Read from SETTINGS_TYPE_KEY. A value of 2 shows the quality list and 3 the audio language
     * list, both in the quality layout with no title bar. Any other value takes the standard
     * layout.
     */
    private int settingsType = 1;
    /**
     * Read from INDICATOR_TYPE_KEY; a value of 2 on a tablet gives the root view the popup_top
     * background.
     */
    private int indicatorType = 1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be read before inflating, since settingsType picks the layout.
        readArguments();
        if (settingsType == 2 || settingsType == 3) {
            rootView = inflater.inflate(R.layout.fragment_player_settings_quality, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_player_settings, container, false);
        }

        // Needs rootView already set, because every lookup in bindViews goes through it.
        initViews();

        return rootView;
    }

    /**
     * Order matters: the listeners and the content both use the views and adapter that bindViews
     * assigns.
     */
    private void initViews() {
        bindViews();
        bindListeners();
        setupContent();
    }

    private void setupContent() {
        switch (settingsType) {
            case 1:
                if (getArguments() != null){
                    getArguments().getBoolean("SHOW_SUBS_ITEMS", false);
                }
                break;
            case 2:
                // Opens straight into the quality list with no title bar. On phones setScreen also
                // sizes the list to its rows.
                setScreen(SettingsScreen.SUB_WITHOUT_TITLE, R.string.player_settings_quality, SettingsManager.getInstance().getQualityItems(getActivity()));
                break;
            case 3:
                setScreen(SettingsScreen.SUB_WITHOUT_TITLE, R.string.player_settings_audio_lang, SettingsManager.getInstance().getAudioLanguageItems(getActivity()));
        }

        if (indicatorType == 2 && ScreenUtils.isTablet()) {
            rootView.setBackgroundResource(R.drawable.popup_top);
        }
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A bundle without this key makes getInt yield 0, which falls to the standard layout.
            // With no arguments at all the field keeps its default of 1.
            settingsType = arguments.getInt("SETTINGS_TYPE_KEY");
            indicatorType = arguments.getInt("INDICATOR_TYPE_KEY", 1);
        }
    }

    private void bindViews() {
        // All six ids must exist in whichever layout was inflated, or the later calls on these
        // fields fail.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.Player_Settings_RecyclerView);
        closeButton = (ImageView) rootView.findViewById(R.id.Player_Settings_Close_Button);
        backButton = (ImageView) rootView.findViewById(R.id.Player_Settings_Back_Button);
        titleView = (TextView) rootView.findViewById(R.id.Player_Settings_Title_TextView);
        titleBar = rootView.findViewById(R.id.Player_Settings_Title_Bar_Content);
        divider = rootView.findViewById(R.id.Player_Settings_Divider);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager;
        if (ScreenUtils.isTablet()) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; setScreen later supplies the real rows through setItems.
        adapter = new SettingsAdapter(new ArrayList<SettingsItem>());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(closeClickListener);
        backButton.setOnClickListener(backClickListener);
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding is left to SettingsManager, which is given the activity rather than this
            // fragment.
            SettingsManager.getInstance().hideSettings(getActivity());
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SettingsScreen.SUBCATEGORY.equals(currentScreen)) {
                if (getArguments() != null){
                    getArguments().getBoolean("SHOW_SUBS_ITEMS", false);
                }
            }
        }
    };

    /**
     * The clicked row's SettingsItem comes from the view tag set in bindViewHolder. A MAIN row
     * opens the list named by its title. A SUBCATEGORY row is first reported as selected, and then
     * its value is tried as a list title, so a value naming the quality or audio list opens that
     * list.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettingsItem item = (SettingsItem) v.getTag();

            if (SettingsItem.ItemType.MAIN.equals(item.getType())) {
                openSubcategory(item.getTitle());
            } else if (SettingsItem.ItemType.SUBCATEGORY.equals(item.getType())) {
                selectItem(item);
                openSubcategory(item.getValue());

                // In the single-list screens a choice also closes the whole panel after a 200 ms
                // delay posted on the root view.
                if (SettingsScreen.SUB_WITHOUT_TITLE.equals(currentScreen)) {
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SettingsManager.getInstance().hideSettings(getActivity());
                        }
                    }, 200);
                }
            }
        }
    };

    private void selectItem(SettingsItem item) {
        SettingsManager.getInstance().onItemSelected(item);
    }

    /**
     * Compares the title, ignoring case, with entries 0, 2 and 3 of player_settings_main_items and
     * with the quality and audio titles. Entry 1, or a title that matches none of them, leaves the
     * screen unchanged. The array needs at least four entries or the index lookups throw. Main
     * subcategories show the title in upper case with a back button, while quality and audio
     * switch to the untitled screen.
     */
    private void openSubcategory(String title) {
        String[] mainTitles = getActivity().getResources().getStringArray(R.array.player_settings_main_items);
        String qualityTitle = getActivity().getResources().getString(R.string.player_settings_quality);
        String audioTitle = getActivity().getResources().getString(R.string.player_settings_audio_lang);
        if (mainTitles[0].equalsIgnoreCase(title)) {
            setScreen(SettingsScreen.SUBCATEGORY, title.toUpperCase(), SettingsManager.getInstance().getCategoryItems(getActivity()));
        } else if (mainTitles[2].equalsIgnoreCase(title)) {
            setScreen(SettingsScreen.SUBCATEGORY, title.toUpperCase(), SettingsManager.getInstance().getSubCategoryItems(getActivity()));
        } else if (mainTitles[3].equalsIgnoreCase(title)) {
            setScreen(SettingsScreen.SUBCATEGORY, title.toUpperCase(), SettingsManager.getInstance().getOrderItems(getActivity()));
        } else if (qualityTitle.equalsIgnoreCase(title)) {
            setScreen(SettingsScreen.SUB_WITHOUT_TITLE, qualityTitle, SettingsManager.getInstance().getQualityItems(getActivity()));
        } else if (audioTitle.equalsIgnoreCase(title)) {
            setScreen(SettingsScreen.SUB_WITHOUT_TITLE, audioTitle, SettingsManager.getInstance().getAudioLanguageItems(getActivity()));
        }
    }

    /**
     * Resolves the string resource and defers to the String overload.
     */
    private void setScreen(SettingsScreen screenType, int titleResId, List<SettingsItem> items) {
        String title = getString(titleResId);
        setScreen(screenType, title, items);
    }

    /**
     * Records the screen kind, sets the visibility of the title bar, divider and back button for
     * it, then sets the title and the rows. SUB_WITHOUT_TITLE hides the bar and divider but leaves
     * the back button as it was.
     */
    private void setScreen(SettingsScreen screenType, String title, List<SettingsItem> items) {
        this.currentScreen = screenType;
        switch (screenType) {
            case MAIN:
                divider.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                break;
            case SUBCATEGORY:
                divider.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                break;
            case SUB_WITHOUT_TITLE:
                divider.setVisibility(View.GONE);
                titleBar.setVisibility(View.GONE);
                break;
        }
        titleView.setText(title);

        // On phones the single-list types fix the list height at 55 per row before dpToPx, so 4
        // rows give dpToPx(220). The width is the screen width passed through dpToPx.
        if (!ScreenUtils.isTablet() && (settingsType == 2
                || settingsType == 3)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(ScreenUtils.getScreenWidth()), ScreenUtils.dpToPx(items.size() * 55));
            recyclerView.setLayoutParams(params);
        }

        // A null or empty list keeps the rows already shown rather than clearing them.
        if (items != null && items.size() > 0) {
            adapter.setItems(items);
        }
    }

    /**
     * Layout manager that sizes the RecyclerView to its content. In any dimension not measured
     * EXACTLY, the result is the sum of the rows' sizes along the orientation and the first row's
     * size across it.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {

        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            int orientationHelper, heightHelper;
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            int widthSize = View.MeasureSpec.getSize(widthSpec);
            int heightSize = View.MeasureSpec.getSize(heightSpec);

            orientationHelper = 0;
            heightHelper = 0;
            // Vertically, rows 50, 50 and 60 px high whose first row is 300 px wide give 300 by
            // 160 when neither spec is EXACTLY.
            for (int i = 0; i < getItemCount(); i++) {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSize);
                if (getOrientation() == HORIZONTAL) {
                    orientationHelper += measuredSize[0];
                    if (i == 0) {
                        heightHelper = measuredSize[1];
                    }
                } else {
                    heightHelper += measuredSize[1];
                    if (i == 0) {
                        orientationHelper = measuredSize[0];
                    }
                }
            }
            widthSize = widthMode == View.MeasureSpec.EXACTLY ? widthSize : orientationHelper;
            heightSize = heightMode == View.MeasureSpec.EXACTLY ? heightSize : heightHelper;
            setMeasuredDimension(widthSize, heightSize);
        }

        /**
         * Scratch buffer holding width then height, margins included, reused for every row
         * measured.
         */
        private int[] measuredSize = new int[2];

        /**
         * Takes a view from the recycler, measures it against the given specs minus the padding,
         * records its size plus margins, then returns the view to the recycler. Any throwable is
         * swallowed, leaving measuredDimension as it was.
         */
        private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
            try {
                View view = recycler.getViewForPosition(position);
                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
                    view.measure(childWidthSpec, childHeightSpec);
                    measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Throwable t) {
                if (DEBUG) t.printStackTrace();
            }
        }
    }

    /**
     * Adapter whose rows are SettingsItems, all drawn from the same row layout.
     */
    public class SettingsAdapter extends RecyclerView.Adapter {

        protected List<SettingsItem> items;

        public SettingsAdapter(List<SettingsItem> items) {
            this.items = items;
        }

        /**
         * Replaces the list reference rather than copying it, then redraws every row.
         */
        public void setItems(List<SettingsItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public SettingsItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.player_settings_item, parent, false);
            SettingsItemViewHolder vh = new SettingsItemViewHolder(view);
            // One shared listener serves every row and relies on the tag set at bind time.
            vh.contentView.setOnClickListener(itemClickListener);
            return vh;
        }

        public void bindViewHolder(SettingsItemViewHolder holder, int position) {
            SettingsItem item = items.get(position);
            // The tag is reset on each bind, so a recycled view reports the item now at its
            // position.
            holder.contentView.setTag(item);

            // In the single-list types the last row hides its divider with INVISIBLE, which keeps
            // its space. With 3 items only position 2 is hidden.
            if (settingsType == 2 || settingsType == 3 ) {
                if(items.size() == position+1) {
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }

            // MAIN rows show the subtitle and arrow with a disabled title. SUBCATEGORY rows keep
            // the state text's space but hide it, and only a checked row shows the mark and an
            // enabled title.
            switch (item.getType()) {
                case MAIN:
                    holder.titleText.setText(item.getTitle());
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.stateText.setText(item.getSubtitle());
                    holder.nextArrow.setVisibility(View.VISIBLE);
                    holder.selectedSign.setVisibility(View.GONE);
                    holder.titleText.setEnabled(false);
                    break;

                case SUBCATEGORY:
                    holder.titleText.setText(item.getTitle());
                    holder.stateText.setVisibility(View.INVISIBLE);
                    holder.stateText.setText(item.getSubtitle());
                    holder.nextArrow.setVisibility(View.GONE);
                    if (item.isChecked()) {
                        holder.selectedSign.setVisibility(View.VISIBLE);
                        holder.titleText.setEnabled(true);
                    } else {
                        holder.selectedSign.setVisibility(View.INVISIBLE);
                        holder.titleText.setEnabled(false);
                    }
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((SettingsItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            if (items != null && items.size() > 0) {
                return items.size();
            } else {
                return 0;
            }
        }
    }

    private enum SettingsScreen {
        MAIN, SUBCATEGORY, SUB_WITHOUT_TITLE
    }
}
