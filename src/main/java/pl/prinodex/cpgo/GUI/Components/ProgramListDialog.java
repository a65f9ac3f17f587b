/*
 * Shows a list of program titles in a popup window placed at given screen offsets and reports the
 * tapped program to a ProgramSelectListener. When the list is scrolled to its end, it loads more
 * programs from the shared subscriptions loader. Callers must call setMediaList and setOffset
 * before the view is created, because setupList reads titles and selectedIndex and onCreateView
 * reads the offsets. Each page that arrives is appended to mediaList and passed back through
 * setMediaList, which rebuilds titles, indexByTitle and selectedIndex. A configuration change
 * re-inflates the layout and runs setupList again.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.GUI.Components.ListViews.SelectionListView;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.ProgramSelectListener;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Program list menu
 */
public class ProgramListDialog extends DialogFragment {

    private ProgramSelectListener channelListener;
    private SelectionListView listView;

    private int selectedIndex;

    private String title;
    private List<MediaDef> mediaList;

    /**
     * Maps each exact title to its position; a repeated title keeps the later position. Entries
     * are overwritten but never removed when the list is rebuilt.
     */
    HashMap<String, Integer> indexByTitle = new HashMap<>();
    private List<String> titles = new ArrayList<>();
    /**
     * Set through setLoading; while it is true, reaching the end hides the footer instead of
     * requesting more.
     */
    private boolean loading = false;
    /**
     * Item count at the end last acted on, so that repeated onScroll calls at the same end trigger
     * at most one request.
     */
    private int lastScrollEnd;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        /**
         * This method is called continuously when we scroll the list. It is used to trigger event,
         * when position reaches end of screen, so new mediaList can be loaded to the list.
         *
         * @param view AbsListView, that is the list to which we append data
         * @param firstVisibleItem first visible item on the screen
         * @param visibleItemCount number of visible items on the screen
         * @param totalItemCount total number of items
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, first 10 and visible 5 with a total of 15 gives lastItem 15, the end of
            // the list. Later calls with the same 15 return at once, and the next request waits
            // until the total grows.
            final int lastItem = firstVisibleItem + visibleItemCount;

            if(lastItem == totalItemCount) {
                if(lastScrollEnd == lastItem) {
                    return;
                }
                lastScrollEnd = lastItem;
                if(isAllLoaded() || loading) {
                    listView.setFooter(false);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setFooter(true);
                    }
                });
                final int previousCount = listView.getItemCount();
                // The loader is asked for the whole list up to the current count plus one page, so
                // only items from previousCount on are new. With 20 shown and 40 returned,
                // positions 20 to 39 are appended; a shorter result appends nothing.
                int limit = listView.getItemCount() + MediaListLoader.PAGE_SIZE;
                AppContext.getInstance().getSubscriptions().load(limit, null, new MediaListLoader.Listener() {
                    @Override
                    public void onReady(final List<MediaDef> items, final List<Filter> filters, final boolean initialData) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    List<MediaDef> addedItems = new ArrayList<>();
                                    if(previousCount <= items.size()) {
                                        addedItems = items.subList(previousCount, items.size());
                                    }
                                    List<String> addedTitles = new ArrayList<>();
                                    for(MediaDef item : addedItems) {
                                        addedTitles.add(item.getTitle());
                                    }
                                    mediaList.addAll(addedItems);
                                    listView.addItems(addedTitles);
                                    // Rebuilding from the enlarged mediaList keeps titles,
                                    // indexByTitle and selectedIndex in step with what the list
                                    // shows.
                                    setMediaList(title, mediaList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onEmpty() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(listView != null) {
                                    listView.setFooter(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNull() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(listView != null) {
                                    listView.setFooter(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(RpcException error) {
                    }
                });
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_channel_program_list, container, false);
        bindViews(rootView);
        setupList();

        Dialog d = getDialog();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.show();
        // The popup takes 90% of the height below offsetY: with a screen height of 1920 and
        // offsetY 200, it is (1920 - 200) * 0.9 = 1548.
        int height = (int) ((ScreenUtils.getScreenHeight() - offsetY) * 0.9);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom( d.getWindow().getAttributes() );
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = height;
        d.getWindow().setAttributes(lp);
        // The size is applied first. The window's current attributes are then read back and given
        // top-left gravity, so x and y act as offsets from the top-left corner.
        lp = d.getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = offsetX;
        lp.y = offsetY;
        d.getWindow().setAttributes(lp);
        d.getWindow().setBackgroundDrawable( new ColorDrawable(0) );

        return rootView;
    }

    private int offsetX;
    private int offsetY;

    /**
     * Expects at least two values, x first and y second.
     */
    public void setOffset(int[] offsets) {
        offsetX = offsets[0];
        offsetY = offsets[1];
    }

    private void bindViews(View view) {
        listView = (SelectionListView) view.findViewById(R.id.dialog_action_channel_list);
    }

    /**
     * Everything counts as loaded when the list holds exactly the loader's default limit of items.
     */
    private boolean isAllLoaded() {
        return AppContext.getInstance().getSubscriptions().getDefaultLimit() == listView.getItemCount();
    }

    private void setupList() {
        listView.setListViewResource(R.layout.list_selection_element);
        listView.setItems(titles, null);
        listView.setItemChecked(selectedIndex, true);
        listView.setSelection(selectedIndex);
        listView.setOnScrollListener(scrollListener);
        // A loading footer is added only while the title count differs from the default limit.
        if(AppContext.getInstance().getSubscriptions().getDefaultLimit() != titles.size()) {
            listView.addFooter();
        }
        listView.setOnSelectionListener(new SelectionListView.OnSelectionListener() {
            @Override
            public boolean onSelect(Pair<String, Double> itemKey, int position) {
                // The tapped position is used when the title there matches the tapped label.
                // Otherwise the position is looked up by title in indexByTitle, and it stays -1
                // when neither matches.
                int index = -1;
                if(position >= 0 && position < titles.size() && TextUtils.equals(titles.get(position), itemKey.first))
                    index = position;
                else if(indexByTitle.containsKey(itemKey.first))
                    index = indexByTitle.get(itemKey.first);

                selectedIndex = index;
                if (channelListener != null)
                    channelListener.onProgramSelected(index, Integer.valueOf(mediaList.get(index).getMediaId()), mediaList.get(index).getMediaCpid());

                getDialog().dismiss();
                return true;
            }
        });
    }

    public void setMediaList(String title, List<MediaDef> mediaList) {
        this.title = title;
        this.mediaList = mediaList;
        titles.clear();
        int i = 0;
        // selectedIndex ends at the last item whose title matches title, ignoring case; with no
        // match it keeps its earlier value. title must not be null.
        for (MediaDef item : mediaList) {
            if (title.equalsIgnoreCase(item.getTitle()))
                selectedIndex = i;

            this.titles.add(item.getTitle());

            indexByTitle.put(item.getTitle(), i);
            i++;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getActivity() == null)
            return;

        // A fresh inflation replaces the list view inside the existing root, so bindViews and
        // setupList must run again to restore the items, the checked entry and the scroll
        // listener.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_channel_program_list, null, false);

        ViewGroup dialogView = (ViewGroup) getView();
        dialogView.removeAllViews();
        dialogView.addView(rootView);

        bindViews(rootView);
        setupList();
    }

    public void setChannelListener(ProgramSelectListener listener) {
        channelListener = listener;
    }

    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

    /**
     * Checks if dialog is added to parent activity/fragment. If it's not, it will dismiss DialogFragment cleanly.
     * dismissAllowingStateLoss is wrapped in try-catch.
     */
    public void closeIfDetached() {
        try {
            if (!isAdded())
                dismissAllowingStateLoss();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
