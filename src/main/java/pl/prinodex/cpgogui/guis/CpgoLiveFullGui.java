/*
 * An abstract full-size live GUI that adds a quality label, a settings button, a TV guide icon
 * with open and close indicators, and a fragment container to CpgoLiveGui. The constructor wires
 * all click handlers once super returns, taking the quality and settings handlers from the two
 * abstract factories that subclasses implement. A back-stack listener on the hosting
 * FragmentActivity keeps the indicators and the auto-hide task in step with whether any fragment
 * is on the back stack. Controls count as enabled only while the fragment container is empty.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.cpgogui.R2;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.AspectRatios;

public abstract class CpgoLiveFullGui extends CpgoLiveGui {

    protected TextView qualityLabel;
    protected ImageButton settingsButton;
    protected SimpleDraweeView liveGuideIcon;
    private ImageView liveGuideCloseIcon;
    private ImageView liveGuideOpenIcon;
    private FrameLayout fragmentContainer;

    public CpgoLiveFullGui(Context context, AspectRatio aspectRatio) {
        super(context, aspectRatio);
        // This call dereferences qualityLabel, settingsButton and the other views, so they must
        // already be bound once super returns. The abstract listener factories also run here,
        // during construction, before subclass field initializers.
        setupSandboxTouch();
    }

    @Override
    int getViewId() {
        return R2.layout.cpgo_live_gui;
    }

    @Override
    int getBottomLayout() {
        return R2.layout.cpgo_gui_live_bottom;
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
        qualityLabel = (TextView) view.findViewById(R2.id.cpgo_gui_quality);
        settingsButton = (ImageButton) view.findViewById(R2.id.cpgo_gui_settings);
        liveGuideIcon = (SimpleDraweeView) view.findViewById(R2.id.live_guide_icon);
        liveGuideCloseIcon = (ImageView) view.findViewById(R2.id.live_guide_close_icon);
        liveGuideOpenIcon = (ImageView) view.findViewById(R2.id.live_guide_open_icon);
        fragmentContainer = (FrameLayout) view.findViewById(R2.id.gui_fragment_container);
    }

    void setupSandboxTouch() {
        qualityLabel.setOnClickListener(getQualityClickListener());
        settingsButton.setOnClickListener(getSettingsClickListener());
        // The item is built from the current ratio's label plus every available label, so guiState
        // and its aspectRatio must be set at construction time.
        addMenuItem(createAspectItem(guiState.aspectRatio.getLabel(), AspectRatios.labels()));
        volumeButton.setOnClickListener(volumeClickListener);

        watchLiveLabel.setOnClickListener(watchLiveClickListener);

        liveGuideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up under key "TV" in the state's controls config at click
                // time, so a config change later takes effect.
                guiState.controlsConfig.getListener("TV").onClick(v);
            }
        });

        // The guide starts closed; updateCloseOpenIcons swaps the two indicators once the back
        // stack changes.
        liveGuideOpenIcon.setVisibility(View.VISIBLE);

        bindCloseButton();
    }

    private void bindCloseButton() {
        // Keep the guide icons and the auto-hide in sync with the fragment back stack
        FragmentActivity activity = (FragmentActivity) getContext();
        // The cast requires the context to be a FragmentActivity, otherwise it throws
        // ClassCastException.
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Example: pushing one fragment makes the count 1, which shows the close icon and
                // cancels auto-hide so the bars stay up. Popping back to 0 restores the open icon
                // and schedules the hide again.
                boolean isFragmentShown = (((FragmentActivity) getContext()).getSupportFragmentManager().getBackStackEntryCount() != 0);
                updateCloseOpenIcons(isFragmentShown);
                if (isFragmentShown) {
                    cancelHideTask();
                } else {
                    scheduleHideTask();
                }
            }
        });
    }

    void updateCloseOpenIcons(boolean isFragmentShown) {
        liveGuideCloseIcon.setVisibility(isFragmentShown ? View.VISIBLE : View.GONE);
        liveGuideOpenIcon.setVisibility(isFragmentShown ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setGuiState(GuiState guiState) {
        super.setGuiState(guiState);
        if (liveGuideIcon != null) {
            liveGuideIcon.setImageURI(guiState.imageUrl);
        }
    }

    @Override
    public boolean isControlsEnabled() {
        // While the guide or any other fragment sits in the container, the player controls report
        // themselves disabled.
        return (fragmentContainer.getChildCount() == 0);
    }

    @Override
    public void setImageUrl(String url) {
        super.setImageUrl(url);
        // This reads guiState.imageUrl rather than url, relying on super.setImageUrl having stored
        // the new value in guiState.
        if (liveGuideIcon != null) {
            liveGuideIcon.setImageURI(guiState.imageUrl);
        }
    }

    @Override
    void refreshMenus() {
        super.refreshMenus();
        // The label keeps its previous text until a state with a selected quality arrives.
        if (qualityLabel != null && guiState != null && guiState.selectedQuality != null) {
            qualityLabel.setText(guiState.selectedQuality.getLabel());
        }
    }

    @Override
    public void setControlsShown(boolean visible) {
        // Example: when the bars are visible the container gets top_bar_height on top and
        // bottom_bar_margin below, so it sits between the bars. When they are hidden both margins
        // drop to 0. The layout-params cast needs the container's parent to be a RelativeLayout.
        int bottomBarMarginHeight = getContext().getResources().getDimensionPixelSize(R2.dimen.bottom_bar_margin);
        int topBarMarginHeight = getContext().getResources().getDimensionPixelSize(R2.dimen.top_bar_height);
        int top = visible ? topBarMarginHeight : 0;
        int bottom = visible ? bottomBarMarginHeight : 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        fragmentContainer.setLayoutParams(lp);
    }

    /**
     * Each factory is called once, from the constructor; the listener it returns is attached for
     * the life of the GUI.
     */
    abstract View.OnClickListener getQualityClickListener();

    abstract View.OnClickListener getSettingsClickListener();
}
