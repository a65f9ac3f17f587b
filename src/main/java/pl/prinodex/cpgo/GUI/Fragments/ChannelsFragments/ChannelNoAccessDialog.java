/*
 * Shows a dialog telling the user they have no access to a named channel, with an info text, a
 * help component and a close button. setChannelName must be called before the view is created,
 * because onCreateView formats the name into the info text right after binding the views. The
 * window size depends on device class: tablets get a fixed fraction of the screen width with
 * padding around the info area, while handsets fill the whole screen. On a configuration change
 * the layout is inflated again into the existing root, rebound and resized.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Components.HelpComponent.HelpComponent;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class ChannelNoAccessDialog extends DialogFragment {

    /**
     * Fractions of screen width: 0.6 for extra-large tablets in landscape and 0.7 in portrait, 0.8
     * for other tablets in landscape and 0.9 in portrait.
     */
    private static final double NARROW_WIDTH_RATIO = 0.6;
    private static final double COMPACT_WIDTH_RATIO = 0.7;
    private static final double MEDIUM_WIDTH_RATIO = 0.8;
    private static final double WIDE_WIDTH_RATIO = 0.9;

    private ImageView         closeButton;
    private TextView          infoText;
    /**
     * Read in bindInfoText; stays null unless setChannelName ran first.
     */
    private String            channelName;
    private LinearLayout      noAccessLayout;
    private LinearLayout      infoLayout;
    private HelpComponent     helpComponent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_channel_no_access, container, false);

        // bindViews must run first, because the calls after it and configureLayout all read the
        // fields it sets.
        bindViews(fragmentView);
        bindInfoText();
        bindListeners();

        Dialog d = getDialog();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.enableImmersiveMode(getDialog());
        // The dialog is shown before configureLayout, so the size is applied to the window already
        // on screen, and the full-screen flag is set on that same window afterwards.
        d.show();
        configureLayout();


        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.enableImmersiveMode(getDialog());
    }

    /**
     * Sets the window width and the no-access layout width from the same fraction: an extra-large
     * tablet in landscape, 2560 pixels wide, gets 1536 pixels for both. On tablets the height
     * keeps whatever the window already had; on handsets both dimensions become MATCH_PARENT. The
     * help component is then configured with the width available to it and built.
     */
    private void configureLayout() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        // Creates margin.
        // Creates proper size of layout.
        if (ScreenUtils.isTablet()) {
            if (ScreenUtils.isXLargeTablet()) {
                //XLargetablet.
                if (ScreenUtils.isLandscape()) {
                    params.width = (int) (ScreenUtils.getScreenWidth() * NARROW_WIDTH_RATIO);
                    int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
                    infoLayout.setPadding(margin, margin, margin, margin);
                    noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * NARROW_WIDTH_RATIO), ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    params.width = (int) (ScreenUtils.getScreenWidth() * COMPACT_WIDTH_RATIO);
                    int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
                    infoLayout.setPadding(margin, margin, margin, margin);
                    noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * COMPACT_WIDTH_RATIO), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                //Large tablet.
                if (ScreenUtils.isLandscape()) {
                    params.width = (int) (ScreenUtils.getScreenWidth() * MEDIUM_WIDTH_RATIO);
                    int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
                    infoLayout.setPadding(margin, margin, margin, margin);
                    noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * MEDIUM_WIDTH_RATIO), ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    params.width = (int) (ScreenUtils.getScreenWidth() * WIDE_WIDTH_RATIO);
                    int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
                    infoLayout.setPadding(margin, margin, margin, margin);
                    noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * WIDE_WIDTH_RATIO), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            // In both tablet branches the help width is the window width less twice
            // margin_xxxlarge; if that dimension resolves to 48 pixels, a 1536-pixel window gives
            // 1440.
            helpComponent.configure(0, params.width - getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge) * 2, null);
            helpComponent.buildComponent();
        } else {
            // Handset.
            noAccessLayout.setBackgroundColor(getResources().getColor(R.color.cpgo_background_gray_light));
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            helpComponent.configure(0, ScreenUtils.getScreenWidth(), null);
            helpComponent.buildComponent();
        }
        getDialog().getWindow().setAttributes(params);
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindInfoText() {
        // channel_no_access is used as a format string, and channelName fills its placeholder.
        infoText.setText(String.format(getString(R.string.channel_no_access), channelName));
    }

    private void bindViews(View view) {
        noAccessLayout = (LinearLayout) view.findViewById(R.id.channel_no_access_layout);
        closeButton = (ImageView) view.findViewById(R.id.channel_no_access_close);
        infoText = (TextView) view.findViewById(R.id.channel_no_access_info);
        infoLayout = (LinearLayout) view.findViewById(R.id.channel_no_access_info_layout);
        helpComponent = (HelpComponent) view.findViewById(R.id.channel_no_access_help);
    }

    private  void bindListeners() {
        closeButton.setOnClickListener(closeListener);
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismisses through the Dialog object directly rather than through the fragment.
            getDialog().dismiss();
        }
    };

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped while detached, because inflation needs the activity's layout inflater.
        if (getActivity() != null) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_channel_no_access, null, false);
            ViewGroup root = (ViewGroup) getView();
            // The old children are removed before the new layout is added, so only one copy is
            // shown.
            root.removeAllViews();
            root.addView(v);

            // Rebinding points every field at the new views, so it must come before the listener,
            // text and layout steps that use them.
            bindViews(v);
            bindListeners();
            bindInfoText();
            configureLayout();
        }
    }
}
