/*
 * Shows a premium hint screen with a help component sized to the screen and a close button that
 * finishes the host activity. onCreateView and onConfigurationChanged both go through setupView,
 * which binds the views and then fills them, so the help width is recomputed after each
 * configuration change.
 */
package pl.prinodex.cpgo.GUI.Fragments.KidMode;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Components.HelpComponent.HelpComponent;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PremiumInfoFragment extends Fragment {

    private HelpComponent helpComponent;
    private ImageButton closeButton;
    private TextView promoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium_info, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        bindViews(view);
        setupContent();
    }

    private void bindViews(View view){
        helpComponent = (HelpComponent) view.findViewById(R.id.premium_help_component);
        closeButton = (ImageButton) view.findViewById(R.id.premium_close);
        promoText = (TextView) view.findViewById(R.id.premium_promo_text);
    }

    private void setupContent(){
        promoText.setText(getString(R.string.premium_hint));
        // The width depends on orientation and device type, so it is computed each time the
        // content is built rather than stored.
        helpComponent.configure(3, computeHelpWidth(), null);
        helpComponent.buildComponent();
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }

    private void onCloseClicked(View v){
        getActivity().finish();
    }

    /**
     * Starts from the screen width minus four tablet margins and four normal margins; tablets in
     * portrait drop the tablet margins, and landscape takes off one more normal margin. For
     * example, with a 1200 px screen, a 16 px tablet margin and a 24 px normal margin, a phone in
     * portrait gets 1200 - 64 - 96 = 1040, and in landscape 1016.
     */
    private int computeHelpWidth(){
        int width = ScreenUtils.getScreenWidth() - 4*getResources().getDimensionPixelSize(R.dimen.margin_tablet_only_normal) - 4*getResources().getDimensionPixelSize(R.dimen.margin_normal);
        if(ScreenUtils.isTablet() && !ScreenUtils.isLandscape()){
            //we need different margins
            width = ScreenUtils.getScreenWidth() -  4*getResources().getDimensionPixelSize(R.dimen.margin_normal);
        }
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            width -= getResources().getDimensionPixelSize(R.dimen.margin_normal);
        }
        return width;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates a fresh copy of the layout with no parent and makes it the only child of the
        // current root view, then binds it again so the new help width and the close listener
        // apply to the views on screen.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_premium_info, null);
        ViewGroup fragmentContainer = (ViewGroup) getView();
        fragmentContainer.removeAllViews();
        fragmentContainer.addView(view);
        setupView(view);
    }
}
