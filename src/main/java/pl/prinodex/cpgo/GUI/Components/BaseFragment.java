package pl.prinodex.cpgo.GUI.Components;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the main-screen sections shown by FragmentNavigator.
 * <p>
 * The sections override the hooks below under the names they were written with; each group of
 * names is one hook, and the base forwards from the name its callers use to the next name of the
 * group, so whichever one a section overrides is reached:
 * <ul>
 * <li>page id (the back stack tag FragmentNavigator reads back): getFragmentId, getPageType,
 * getScreenId, getTabId, getRequestCode, getCategoryId, getSpanCount;</li>
 * <li>analytics path: getAnalyticsPath, getAnalyticsName, getAnalyticsCategory,
 * getGemiusCategory, getPrismPath, getTrackingPath;</li>
 * <li>title: getTitle, getSectionTitle;</li>
 * <li>back press: handleBackPressed, onBackPressed;</li>
 * <li>touch: dispatchTouchEvent, interceptTouch, consumeTouch, handleTouch, onTouchEvent,
 * onTouchOutside;</li>
 * <li>view setup: initViews calls bindViews then bindListeners; setupViews and createListeners
 * are the same steps for the sections that call them themselves.</li>
 * </ul>
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Returned when a section overrides no name of the page-id group.
     */
    public static final int NO_ID = -1;

    public BaseFragment() {
    }

    //region [Page id]
    public int getFragmentId() {
        // Each name forwards to the next one down to getSpanCount. A section that overrides two
        // names of the group answers callers with the earlier override, and the later one is only
        // reached if that override forwards.
        return getPageType();
    }

    public int getPageType() {
        return getScreenId();
    }

    public int getScreenId() {
        return getTabId();
    }

    public int getTabId() {
        return getRequestCode();
    }

    public int getRequestCode() {
        return getCategoryId();
    }

    public int getCategoryId() {
        return getSpanCount();
    }

    public int getSpanCount() {
        return NO_ID;
    }
    //endregion

    //region [Analytics]
    public String getAnalyticsPath() {
        return getAnalyticsName();
    }

    public String getAnalyticsName() {
        return getAnalyticsCategory();
    }

    public String getAnalyticsCategory() {
        return getGemiusCategory();
    }

    public String getGemiusCategory() {
        return getPrismPath();
    }

    public String getPrismPath() {
        return getTrackingPath();
    }

    public String getTrackingPath() {
        // null when no name of the analytics group is overridden.
        return null;
    }

    public String getCategoryPath() {
        return null;
    }

    public String getScreenName() {
        // Follows the class name, so renaming a section changes this value.
        return getClass().getSimpleName();
    }
    //endregion

    //region [Title]
    public String getTitle() {
        return getSectionTitle();
    }

    public String getSectionTitle() {
        return null;
    }
    //endregion

    //region [Back press]
    /**
     * @return true when the section consumed the back press.
     */
    public boolean handleBackPressed() {
        // Returns false by default, leaving the back press to the activity.
        return onBackPressed();
    }

    public boolean onBackPressed() {
        return false;
    }
    //endregion

    //region [Touch]
    /**
     * Touches the activity dispatches while this section is shown.
     *
     * @return true when the section consumed the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return interceptTouch(event);
    }

    public boolean interceptTouch(MotionEvent event) {
        return consumeTouch(event);
    }

    public boolean consumeTouch(MotionEvent event) {
        return handleTouch(event);
    }

    public boolean handleTouch(MotionEvent event) {
        return onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return onTouchOutside(event);
    }

    public boolean onTouchOutside(MotionEvent event) {
        // Returns false unless a section overrides one name of the touch group.
        return false;
    }
    //endregion

    //region [View setup]
    public void initViews(View rootView) {
        // Views are bound before listeners, so bindListeners can rely on them.
        bindViews(rootView);
        bindListeners();
    }

    public void bindViews(View rootView) {
    }

    public void bindListeners() {
    }

    public void setupViews(View rootView) {
    }

    public void createListeners() {
    }

    public void createTabsListener() {
    }

    public void onViewReady(View view) {
    }

    public void onViewClick(View view) {
    }

    public void onShown() {
    }

    public void refresh() {
    }

    /**
     * Overriding onRefresh alone leaves refresh() itself a no-op.
     */
    public void onRefresh() {
        refresh();
    }
    //endregion

    //region [Section options]
    public boolean hasSearchBar() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isPagingEnabled() {
        return true;
    }

    public boolean isSwipeEnabled() {
        return true;
    }
    //endregion
}
