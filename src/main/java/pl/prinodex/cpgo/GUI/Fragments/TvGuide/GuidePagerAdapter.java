/*
 * Supplies the pages of the TV guide pager from a list of TvGuideRequest objects. Phones get one
 * page per request, while tablets get pages of up to four requests built by pageItems. setItems
 * and setSettings must both be called before any page is built, because getItem reads the list and
 * the fragment's media click listener.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    private static final int ITEMS_PER_PAGE = 4;
    protected List<TvGuideRequest> items;
    /**
     * Its mediaClickListener is passed to each page fragment.
     */
    public TvGuideFragment settingsFragment;

    protected ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setItems(List<TvGuideRequest> items) {
        this.items = items;
    }

    public void setSettings(TvGuideFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public Fragment getItem(int position) {
        
        // On tablets a page fragment shows ITEMS_PER_PAGE requests at once
        if (!ScreenUtils.isTablet())
            return TvGuidePageFragment.newInstance(items.get(position), settingsFragment.mediaClickListener);
        
        // Tablet pages use the page fragment from the tablet package, which takes a list of
        // requests instead of one.
        return pl.prinodex.cpgo.GUI.Fragments.TvGuide.tablet.TvGuidePageFragment.newInstance(pageItems(position), settingsFragment.mediaClickListener);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        if (items != null) {
            
            // On tablets each page holds up to ITEMS_PER_PAGE requests
            if (!ScreenUtils.isTablet())
                return items.size();

            // Rounds up: 10 requests give 10 / 4 = 2 full pages plus one for the remaining 2, so 3
            // pages, while 8 give exactly 2.
            if (items.size() % ITEMS_PER_PAGE > 0)
                return (items.size() / ITEMS_PER_PAGE) + 1;
            else
                return (items.size() / ITEMS_PER_PAGE);
        }
        return 0;
    }

    private List<TvGuideRequest> pageItems(int pageNum) {
        ArrayList<TvGuideRequest> pageItems = new ArrayList<TvGuideRequest>(ITEMS_PER_PAGE);
        
        // Every page contains up to ITEMS_PER_PAGE items
        
        for (int i = ITEMS_PER_PAGE * pageNum; i < (ITEMS_PER_PAGE * pageNum) + ITEMS_PER_PAGE; i++) {
            if (i < items.size())
                pageItems.add(items.get(i));
        }

        return pageItems;
    }
}
