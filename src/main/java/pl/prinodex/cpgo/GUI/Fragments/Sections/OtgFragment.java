/*
 * Shows the OTG screen, choosing an activated layout when AuthManager reports that a PIN is
 * required and a regular layout otherwise. Only the regular layout is set up: setupViews reads
 * optional arguments to show a back arrow and download-specific texts, and sizes the help
 * component to the screen. On tablets it also aligns the bottom text padding once layout positions
 * are known. The content sits inside a container view, so onConfigurationChanged can replace it
 * with a newly inflated regular layout and repeat the setup. lastHeight carries the root height
 * from one layout pass to the next.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.HelpComponent.HelpComponent;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class OtgFragment extends BaseFragment {

    private TextView callText;
    private TextView titleText;
    private TextView descriptionText;
    private TextView bottomInfoText;
    private LinearLayout inStrokeLayout;
    private LinearLayout scrollChild;
    private HelpComponent helpComponent;
    /**
     * Root height at the last padding adjustment; 0 until the first one.
     */
    private int lastHeight = 0;

    @Override
    public View onCreateView(LayoutInflater lInflater, ViewGroup container, Bundle savedInstanceState) {

        // An outer container holds the content so it can be swapped out when the configuration
        // changes.
        View v = lInflater.inflate(R.layout.fragment_container, container, false);

        View content = lInflater.inflate(AuthManager.getInstance().getPinRequired() ?
                R.layout.fragment_otg_activated : R.layout.fragment_otg, container, false);
        ((ViewGroup)v).addView(content);

        if(AuthManager.getInstance().getPinRequired() == false) {
            setupViews(content);
            createListeners();
        }

        return v;
    }

    @Override
    public String getTitle() {
        return CpGoProcess.getAppContext().getString(R.string.title_otg);
    }

    @Override
    public String getAnalyticsPath() {
        // Keeps the first character as it is and lowercases the rest; for example, "ABC DEF"
        // becomes "Abc def".
        return CpGoProcess.getAppContext().getString(R.string.title_otg).substring(0,1) +
                CpGoProcess.getAppContext().getString(R.string.title_otg).substring(1).toLowerCase();
    }

    @Override
    public void setupViews(View v) {

        // The back arrow appears only when the keyShowBackArrow argument is true, and the vertical
        // margin is hidden to make room for it.
        if(getArguments() != null && getArguments().getBoolean("keyShowBackArrow")) {
            ImageButton backButton = (ImageButton) v.findViewById(R.id.otg_back_arrow);
            v.findViewById(R.id.otg_vertical_margin).setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get parent class or fragment and press back by itself
                    try {
                        // If getActivity returns null or the call throws, the exception is caught
                        // and the MainActivity singleton handles the back press instead.
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        MainActivity.getInstance().onBackPressed();
                    }
                }
            });
        }

        helpComponent = (HelpComponent)v.findViewById(R.id.otg_help_component);

        bottomInfoText = (TextView)v.findViewById(R.id.otg_text_info_bottom);
        callText = (TextView)v.findViewById(R.id.otg_call_text);
        titleText = (TextView)v.findViewById(R.id.otg_title_text);
        descriptionText = (TextView)v.findViewById(R.id.otg_description_text);
        inStrokeLayout = (LinearLayout)v.findViewById(R.id.otg_layout_in_stroke_inner);
        scrollChild = (LinearLayout)v.findViewById(R.id.otg_scroll_view_child);

        // With the keyDownload argument, the title and description switch to their download
        // versions.
        if(getArguments() != null && getArguments().getBoolean("keyDownload")){
            titleText.setText(R.string.otg_activate_for_download);
            descriptionText.setText(R.string.otg_info_for_download);
        }

        // Skonfiguruj wiadomosc pomocy
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
            helpComponent.configure(1,
                    ScreenUtils.getScreenWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.margin_xxlarge),
                    null);
        else {
            // In portrait, alignment is 1 on tablets and 0 on phones, while landscape above always
            // uses 1 and half the screen width minus margin_xxlarge.
            int alignment = ScreenUtils.isTablet() ?
                    1 : 0;
            // Width is the screen width minus margin_xxlarge minus four margin_tablet_only_normal;
            // for example, 1080 − 64 − 4×16 = 952 px.
            int width = ScreenUtils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
            width = width - 4 * getResources().getDimensionPixelSize(R.dimen.margin_tablet_only_normal);
            helpComponent.configure(alignment, width,null);
        }
        // Built after configure so the component uses the alignment and width set above.
        helpComponent.buildComponent();
        helpComponent.hideTitle();


        if( ScreenUtils.isTablet() ) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // callLoc is reused below for the bottom text position. Passes where the root
                    // height matches lastHeight return early, and that includes a zero height
                    // before the first adjustment.
                    int callLoc[] = new int[2];
                    callText.getLocationOnScreen(callLoc);

                    // Sprawdz, czy nie zmienily sie wymiary widoczku

                    if(v.getHeight() == lastHeight)
                        return;

                    // An x of 0 is treated as not yet laid out, so the listener stays registered
                    // for the next pass. The padding on both sides equals the horizontal offset:
                    // call text at x=300 and bottom text at x=120 give 180.
                    if(callLoc[0] != 0) {
                        int callX = callLoc[0];
                        bottomInfoText.getLocationOnScreen(callLoc);
                        int padding = callX - callLoc[0];
                        bottomInfoText.setPadding(padding, 0, padding, 0);
                        lastHeight = v.getHeight();

                        // Zmieniamy parametry glownego layoutu
                        if(ScreenUtils.isLandscape()) {
                            // In landscape, when the scroll content is taller than the root, the
                            // centering rule is cleared (0 removes it) so the content is no longer
                            // centered.
                            if(scrollChild.getHeight() > v.getHeight()) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inStrokeLayout.getLayoutParams();
                                params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                                inStrokeLayout.setLayoutParams(params);
                            }
                        }

                        // The old method name is used below API 16 and the new one from 16 on; the
                        // listener is removed after the first adjustment it makes.
                        if(Build.VERSION.SDK_INT < 16)
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The PIN layout is never rebuilt or set up.
        if( AuthManager.getInstance().getPinRequired() )
            return;

        // The regular layout is inflated again and replaces every child of the container, and then
        // setup runs again so the fields point at the new views.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_otg, null);

        ViewGroup mainView = (ViewGroup) getView();
        mainView.removeAllViews();
        mainView.addView(v);

        setupViews(v);
        createListeners();
    }

    @Override
    public void createListeners() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean interceptTouch(MotionEvent ev) {
        return false;
    }

    @Override
    public int getFragmentId() {
        // Section identifier 7.
        return  7;
    }

}
