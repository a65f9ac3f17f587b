/*
 * Shows the settings help screen inside a generic container: a clickable link text, a help
 * component sized from the screen width, a top stroke and, on tablets, an extra help section.
 * After the layout is built, a global layout listener centers the scroll view when its content
 * fits. The listener removes itself once the scroll view height is the same in two layout passes.
 * A configuration change replaces the content with a newly inflated layout and repeats the binding
 * and the listener.
 */
package pl.prinodex.cpgo.GUI.Fragments.KidMode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Components.HelpComponent.HelpComponent;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class SettingsHelpFragment extends Fragment{
    
    private ScrollView scrollView;
    private View scrollContent;
    private HelpComponent helpComponent;
    private View stroke;

    //the layout listener is removed once the scroll height stops changing
    private int lastScrollHeight = 0;
    
    private boolean strokeHidden = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentContainer = inflater.inflate(R.layout.fragment_container, container, false);

        View view = inflater.inflate(R.layout.fragment_settings_help, null);

        ViewGroup parent = (ViewGroup) fragmentContainer;
        parent.addView(view);
        
        bindViews(view);
        addLayoutListener(view);

        return fragmentContainer;
    }

    /**
     * Only bindViews reads the flag, so the stroke becomes transparent for views bound after this
     * call, at onCreateView or the next configuration change; a stroke already bound is left as it
     * is.
     */
    public void hideStroke(){
        strokeHidden = true;
    }
    
    private void bindViews(View view){
        
        TextView logToIcok = (TextView) view.findViewById(R.id.help_log_to_icok);
        logToIcok.setText(TextSpanUtils.createLinkSpan(getActivity(), "", getResources().getString(R.string.settings_help_log_to_icok_2), getResources().getString(R.string.settings_help_log_to_icok), getResources().getString(R.string.settings_help_log_to_icok_url), 5));
        // LinkMovementMethod lets the link span inside the text react to taps.
        logToIcok.setMovementMethod(LinkMovementMethod.getInstance());

        scrollView = (ScrollView) view.findViewById(R.id.settings_help_scroll);
        scrollContent = view.findViewById(R.id.settings_help_scroll_content);
        stroke = view.findViewById(R.id.settings_help_stroke);
        helpComponent = (HelpComponent) view.findViewById(R.id.settings_help_component);

        // Screen width less four tablet margins and four normal margins, with one more normal
        // margin taken off in landscape; unlike the premium screen there is no separate case for
        // tablets in portrait.
        int width = ScreenUtils.getScreenWidth() - 4*getResources().getDimensionPixelSize(R.dimen.margin_tablet_only_normal) - 4*getResources().getDimensionPixelSize(R.dimen.margin_normal);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            width -= getResources().getDimensionPixelSize(R.dimen.margin_normal);
        }

        helpComponent.configure(0, width, null);
        helpComponent.buildComponent();
        
        if(strokeHidden && scrollView != null){
            stroke.setBackgroundColor(Color.TRANSPARENT);
        }
        // The need-help section is made visible here only on tablets; on other devices it keeps
        // the visibility set in the layout.
        if(ScreenUtils.isTablet()){
            view.findViewById(R.id.help_need_help).setVisibility(View.VISIBLE); 
        }
    }
    
    private void addLayoutListener(final View view){
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                int height = scrollView.getHeight();
                // When the scroll view is at least as tall as its content nothing needs scrolling,
                // so it is centered in its parent; the cast requires that parent to be a
                // RelativeLayout.
                if(height >= scrollContent.getHeight()){
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    scrollView.setLayoutParams(params);
                }
                // Two equal heights in a row mean layout has settled, so the listener removes
                // itself. Because lastScrollHeight starts at 0, a first pass that reports 0 also
                // counts as settled. Below API 16 only the older removeGlobalOnLayoutListener name
                // exists.
                if(lastScrollHeight == height){
                    if (Build.VERSION.SDK_INT < 16) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
                lastScrollHeight = height;
            }
        });
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_settings_help, null);
        ViewGroup fragmentContainer = (ViewGroup) getView();
        
        // The root returned from onCreateView is the container, so clearing it and adding the new
        // layout swaps out the whole help content.
        fragmentContainer.removeAllViews();
        fragmentContainer.addView(view);
        bindViews(view);
        addLayoutListener(view);
    }
    
}
