package pl.prinodex.cpgo.GUI.ActionBar;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Contracts.CategoryIds;
import pl.prinodex.cpgo.R;

/**
 * The toolbar title of a main-screen page.
 */
public final class ActionBarTitleResolver {

    private ActionBarTitleResolver() {
    }

    /**
     * @return the page's title (a category page: its name in the drawer), or null for a page
     * without one of its own (search, unknown ids), which keeps the title shown before.
     */
    public static String resolveTitle(int pageId, MainActivity activity) {
        // Without an activity no string can be loaded.
        if (activity == null) {
            return null;
        }
        // Category ids are checked before the fixed page ids below.
        if (CategoryIds.isCategoryId(pageId)) {
            return activity.getNavigationDrawer().getCategoryTitle(CategoryIds.getCategoryId(pageId));
        }
        int resId;
        // These are the main screen's page ids. A page not listed here gets null and keeps the
        // previous title.
        switch (pageId) {
            case 0:
                resId = R.string.title_home_screen;
                break;
            case 1:
                resId = R.string.title_settings_screen;
                break;
            case 4:
                resId = R.string.title_tv_channels;
                break;
            case 6:
                resId = R.string.title_my_packets;
                break;
            case 7:
                resId = R.string.title_otg;
                break;
            case 8:
                resId = R.string.title_packets;
                break;
            case 9:
                resId = R.string.program_tv;
                break;
            case 1000:
                resId = R.string.title_recent_vods;
                break;
            case 1001:
                resId = R.string.title_observed;
                break;
            case 1002:
                resId = R.string.title_downloaded;
                break;
            default:
                return null;
        }
        return activity.getString(resId);
    }
}
