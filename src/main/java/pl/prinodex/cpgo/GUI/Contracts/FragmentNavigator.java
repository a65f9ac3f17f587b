/*
 * Maps numeric screen ids to fragments and shows them in the main activity container, with one
 * back-stack entry per screen. Each entry's tag and back-stack name are the screen id as a decimal
 * string. getIdAtOffset reads the current and previous ids back from those names, and
 * getCurrentFragment uses them to find the fragment that gets back presses and touches. navigateTo
 * builds the fragment and showFragment logs the page view and commits the replace. goBack pops one
 * entry and restores the toolbar title and the drawer selection through getActionBarInfo.
 */
package pl.prinodex.cpgo.GUI.Contracts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import pl.prinodex.cpgo.GUI.ActionBar.ActionBarTitleResolver;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.ChannelGridFragment;
import pl.prinodex.cpgo.GUI.Fragments.Sections.HomeScreenFragment;
import pl.prinodex.cpgo.GUI.Fragments.Sections.MyPacketsFragment;
import pl.prinodex.cpgo.GUI.Fragments.Sections.OtgFragment;
import pl.prinodex.cpgo.GUI.Fragments.Sections.PacketsFragment;
import pl.prinodex.cpgo.GUI.Fragments.Sections.SettingsFragment;
import pl.prinodex.cpgo.GUI.Fragments.bookmarks.ObservedFragment;
import pl.prinodex.cpgo.GUI.Fragments.categorycard.CategoryFragment;
import pl.prinodex.cpgo.GUI.Fragments.Downloaded.DownloadedFragment;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideFragment;
import pl.prinodex.cpgo.GUI.Fragments.recent.RecentVodsFragment;
import pl.prinodex.cpgo.GUI.Fragments.search.SearchFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppConstants;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class FragmentNavigator {
    private static final String TAG = "FragmentNavigator";
    /**
     * Set by the constructor. Only getCurrentFragment refills it from MainActivity when it is
     * null.
     */
    private FragmentManager fragmentManager;

    public FragmentNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @SuppressWarnings("unused")
    public void navigateTo(int id, Bundle args) {
        // Choosing the screen already on top does nothing, so repeated picks don't stack copies of
        // it. With an empty back stack the current id is -1.
        if (id == getCurrentFragmentId()) {
            return;
        }

        BaseFragment fr = null;
        if (CategoryIds.isCategoryId(id)) {
            fr = new CategoryFragment();
            // A category page chosen in the drawer comes without arguments; the category is the
            // one its page id names.
            if (args == null) {
                args = new Bundle();
                args.putString(AppConstants.KEY_CATEGORY_ID, Integer.toString(CategoryIds.getCategoryId(id)));
                args.putInt(AppConstants.CATEGORY_FRAGMENT_ID, id);
            }
        } else {
            // Fixed screens. An id with no case leaves fr null, and the call returns without
            // navigating. For example navigateTo(9, null) shows a TvGuideFragment with no
            // arguments set.
            switch (id) {
                case 0:
                    fr = new HomeScreenFragment();
                    break;
                case 1:
                    fr = new SettingsFragment();
                    break;
                case 3:
                    fr = new SearchFragment();
                    break;
                case 7:
                    fr = new OtgFragment();
                    break;
                case 4:
                    fr = new ChannelGridFragment();
                    break;
                case 9:
                    fr = new TvGuideFragment();
                    break;
                case 8:
                    fr = new PacketsFragment();
                    break;
                case 6:
                    fr = new MyPacketsFragment();
                    break;
                case 1001:
                    fr = new ObservedFragment();
                    break;
                case 1000:
                    fr = new RecentVodsFragment();
                    break;
                case 1002:
                    fr = new DownloadedFragment();
                    break;
            }
        }
        if (fr == null) {
            return;
        }
        if(args != null){
            fr.setArguments(args);
        }
        showFragment(fr);
    }

    /**
     * Returns the current fragment's answer, or false when no current fragment is found, which
     * leaves the press unhandled. dispatchTouch delegates touches the same way.
     */
    public boolean handleBackPressed() {
        if (getCurrentFragment() != null){
            return getCurrentFragment().handleBackPressed();
        }
        return false;
    }

    @SuppressWarnings("unused")
    public boolean dispatchTouch(MotionEvent event){
        if (getCurrentFragment() != null) {
            return getCurrentFragment().dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * Returns null when MainActivity has no instance, or when the stack is empty, because index -1
     * throws and the exception is caught. It also returns null when the tagged fragment is not a
     * BaseFragment, because the failed cast is caught.
     */
    public BaseFragment getCurrentFragment(){
        try {
            if (MainActivity.getInstance() == null) {
                return null;
            }
            if (fragmentManager == null){
                fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
            }
            int count = fragmentManager.getBackStackEntryCount();
            String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            return (BaseFragment) fragmentManager.findFragmentByTag(name);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unused")
    public void goBack(){
        try {
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 1 ) {
                // Before the pop, getPreviousFragmentId is the id of the screen being returned to,
                // so its title is the one shown.
                MainActivity.getInstance().setToolbarTitle(ActionBarTitleResolver.resolveTitle(getPreviousFragmentId(), MainActivity.getInstance()));
                String name = fragmentManager.getBackStackEntryAt(count - 2).getName();
                Fragment fragment = fragmentManager.findFragmentByTag(name);
                if(fragment != null && fragment instanceof BaseFragment) {
                    MainActivity.logEvent("Interfejs/Przegl\u0105danie", ((BaseFragment)fragment).getAnalyticsPath());
                    CpGoProcess.getInstance().sendPageView();
                }
                if (fragment != null && fragment instanceof PositionAware) {
                    int orientation = ScreenUtils.getOrientation();
                    // A fragment laid out for a different orientation gets its stored orientation
                    // updated before it is shown again.
                    if (orientation != ((PositionAware) fragment).getOrientation()) {
                        ((PositionAware) fragment).setOrientation(orientation);
                    }
                }
                // Flag 0 pops every entry above the given one but keeps that entry, so the
                // fragment at count - 2 becomes the top.
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(count - 2).getId(), 0);

                // popBackStack only enqueues the pop. The stack read here therefore still holds
                // the popped entry, and getPreviousFragmentId is again the destination's id.
                int[] info = getActionBarInfo(getPreviousFragmentId());
                // An unmapped id leaves section -1, so the drawer selection stays as it was.
                if (info[0] > 0)
                    MainActivity.getInstance().getNavigationDrawer().selectSection(info[0], info[1]);
            }
        } catch (Exception t) { }
    }

    private void showFragment(BaseFragment fragment) {
        if (fragment == null)
            return;

        String name = null;
        try {
            // The tag and the back-stack name must both be the id as a decimal string.
            // getIdAtOffset parses it back, and getCurrentFragment and goBack look fragments up by
            // it.
            name = Integer.toString(fragment.getFragmentId());
            String uri = fragment.getAnalyticsPath();
            if( uri != null) {
                MainActivity.logEvent("Interfejs/Przegl\u0105danie", uri);
                CpGoProcess.getInstance().sendPageView();
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
            ft.replace(R.id.main_activity_container, fragment, name);
            ft.addToBackStack(name);
            ft.commit();

        } catch (Exception e) {
            AppUtils.logError("FRAGMENT NAVIGATOR ERROR FOR " + name, e);
        }
    }

    public int getCurrentFragmentId(){
        return getIdAtOffset(1);
    }

    public int getPreviousFragmentId(){
        return getIdAtOffset(2);
    }

    /**
     * Reads the id of the entry that is offset places from the top. With names "0", "4", "9",
     * offset 1 gives 9 and offset 2 gives 4. An index out of range or a non-numeric name gives -1.
     */
    protected int getIdAtOffset(int offset){
        try {
            int count = fragmentManager.getBackStackEntryCount();
            return Integer.parseInt(fragmentManager.getBackStackEntryAt(count - offset).getName());
        }
        catch (Exception err) {
            return -1;
        }
    }

    // drawer section and tab for a fragment id
    private int[] getActionBarInfo(int id){
        // Both slots start at -1, and not every case sets a tab. So id 0 gives {1, -1}, id 6 gives
        // {4, 3}, and an unknown id keeps {-1, -1}.
        int[] retval = { -1, -1 };
        // All category pages belong to section 2, and the drawer maps the category number to the
        // tab.
        if (CategoryIds.isCategoryId(id)) {
            retval[0] = 2;
            retval[1] = MainActivity.getInstance().getNavigationDrawer().getCategoryTab(CategoryIds.getCategoryId(id));
        } else
            switch (id){
                case 0:
                    retval[0] = 1;
                    break;
                case 1:
                    retval[0] = 7;
                    retval[1] = -1;
                    break;
                case 4:
                    retval[0] = 3;
                    break;
                case 7:
                    retval[0] = 4;
                    retval[1] = 4;
                    break;
                case 9:
                    retval[0] = 4; // section id
                    retval[1] = -1; // no tab
                    break;
                case 8:
                    retval[0] = 5;
                    break;
                case 6:
                    retval[0] = 4;
                    retval[1] = 3;
                    break;
                case 1001:
                    retval[0] = 4;
                    retval[1] = 0;
                    break;
                case 1002:
                    retval[0] = 4;
                    retval[1] = 2;
                    break;
                case 1000:
                    retval[0] = 4; // section id
                    retval[1] = 1;
                    break;
            }
        return retval;
    }
}
