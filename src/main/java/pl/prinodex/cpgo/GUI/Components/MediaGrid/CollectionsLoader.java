/*
 * Builds, off the UI thread, a list of titled grid fragments (sections) for a category, its
 * subcategories or a packet, and hands the list to a SectionsCallback. Setters configure the task
 * before execute(). onPreExecute creates the output list, doInBackground fetches navigation data
 * through NavigationApi with up to three attempts, and onPostExecute reports either the sections
 * or the last RPC error. Pending top-placed sections come first, and pending bottom- and
 * middle-placed ones come last, around the sections built from server data. Each built fragment
 * takes its flags and listeners from the loader's fields at the moment it is created.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.Listeners.LifecycleCallbacks;
import pl.prinodex.cpgo.GUI.Components.Listeners.TabChangeListener;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.SubCategory;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class CollectionsLoader extends AsyncTask<Void, Void, Boolean> {

    // Placement of the extra sections passed in setSections
    public static final int POS_TOP = 0;
    public static final int POS_MIDDLE = 1;
    public static final int POS_BOTTOM = 2;

    // Log
    private static String TAG = "g";
    private static boolean DEBUG_LOG;
    private static boolean LOG_VERBOSE;

    private boolean useLargeLayout;
    private int categoryId;
    private String sortOrder;
    private boolean showAll;
    private boolean fromPackets;
    private String packetId;
    private boolean fromSubcategories;
    /**
     * compactMode turns on custom scrolling in each created section, while forceCompact (set by
     * enableCompact) turns on load animation.
     */
    private boolean compactMode = false;
    private boolean forceCompact;
    private boolean autoLoad;
    private SectionsCallback listener;
    private TabChangeListener filterListener;
    private LifecycleCallbacks actionListener;
    private List<Collection> collections;
    /**
     * RpcException from the final failed attempt; it is handed to onError and then cleared, and it
     * stays null when a load fails for any other reason.
     */
    private RpcException lastError;

    /**
     * Extra sections from setSections, each as ((title, fragment), placement) with placement one
     * of the POS_ constants; entries with a null fragment or placement are skipped.
     */
    private ArrayList<Pair<Pair<String, Fragment>, Integer>> pendingSections;

    /**
     * Output list, created in onPreExecute and filled by the load methods; if it did not exist
     * before doInBackground, the first add would throw and the load would return false.
     */
    private List<android.support.v4.util.Pair<String, Fragment>> sections;

    /**
     * The default of -1, or any negative value, means the root category gets no recommended
     * section.
     */
    private int recommendedPosition = -1;
    /**
     * Passed unchanged to every created section as its column count.
     */
    private int columns = 0;

    /**
     * Category mode: loads the category's collections, or its subcategories when fromSubcategories
     * is true.
     */
    public CollectionsLoader(int catId, SectionsCallback listener, boolean fromSubcategories, boolean compactMode) {
        this.fromPackets = false;
        this.fromSubcategories = false;
        this.categoryId = catId;
        this.compactMode = compactMode;
        this.fromSubcategories = fromSubcategories;
        this.listener = listener;
    }

    /**
     * Packet mode: fromPackets is checked first in loadInBackground, so it wins over the category
     * flags.
     */
    public CollectionsLoader(String idPacket, SectionsCallback listener, boolean compactMode) {
        this.fromPackets = false;
        this.fromSubcategories = false;
        this.compactMode = compactMode;
        this.packetId = idPacket;
        this.fromPackets = true;
        this.listener = listener;
    }

    public void setSections(ArrayList<Pair<Pair<String, Fragment>, Integer>> sections) {
        pendingSections = sections;
    }

    public void enableAutoLoad() {
        autoLoad = true;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void enableCompact() {
        this.forceCompact = true;
    }

    public void setRecommendedPosition(int position) {
        this.recommendedPosition = position;
    }

    public void setSortOrder(String orderId) {
        this.sortOrder = orderId;
    }

    public void setFilterListener(TabChangeListener callback) {
        this.filterListener = callback;
    }

    public void setActionListener(LifecycleCallbacks listener) {
        this.actionListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return loadInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        sections = new ArrayList<>();
    }

    /**
     * Builds the sections on a background thread.
     */
    protected Boolean loadInBackground(Void... some) {
        // Mode order is packets, then subcategories, then collections; exactly one loader runs per
        // task.
        if (fromPackets)
            return loadPackets();
        else if (fromSubcategories) {
            return loadSubcategories();
        } else {
            return loadCollections();
        }
    }

    /**
     * Passes the loaded sections, or the last error, to the listener.
     */
    protected void deliverResult(Boolean result) {
        try {
            // Sections are delivered only for a true result with a non-empty list. A false or null
            // result, or an empty list, goes to onError, whose argument is null when no
            // RpcException was recorded, for example when retries stopped because the device was
            // offline.
            if ((result != null) && (result) && (sections != null) && (!sections.isEmpty())) {
                // deliver
                if (listener != null)
                    listener.onSectionsLoaded(sections);
            } else {
                if (listener != null) {
                    listener.onError(lastError);
                    lastError = null;
                }
            }
        } catch (Exception ex) {
            // Exceptions thrown by the listener are printed and not rethrown, so onPostExecute
            // still returns normally.
            ex.printStackTrace();
        }
    }

    /* RUNS ON A BACKGROUND THREAD */
    private static final int MAX_RETRIES = 3;

    private boolean loadCollections() {
        CategoryContent categoryContent = null;
        Category category = null;

        // A category id of -666 returns false without any request, so delivery goes to onError.
        if (categoryId == -666)
            return false;

        // The root category uses the large layout, which also makes createSection mark every
        // section grid-ready.
        if (categoryId == ConfigurationCache.getInstance().getRootCategoryId()) {
            useLargeLayout = true;
        }

        try {

            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    category = NavigationApi.getInstance().getCategoryWithBasicNavigation(categoryId);
                    // The content request is repeated only until it succeeds once; later attempts
                    // repeat only the category request.
                    if (categoryContent == null) {
                        categoryContent = NavigationApi.getInstance().getCategoryContentWithFlatNavigation(categoryId, null, null, 0, 1);
                    }
                } catch (RpcException rpc) {
                    if (i == (MAX_RETRIES - 1))
                        throw rpc;
                }
                // A category with navigation ends the loop. Otherwise the loop stops early when
                // offline, or sleeps a random delay and retries. Three attempts without navigation
                // leave collections null, and the method returns false.
                if ((category != null) && (category.getNavigation() != null)) {
                    collections = category.getNavigation().collections;
                    break;
                }
                if (!NetworkUtils.isConnected())
                    break;
                // An interrupted sleep falls into the outer catch, and the load fails with
                // lastError unchanged.
                Thread.sleep(AppUtils.randomDelayMillis());
            }

            // An empty collections list still counts as success: it yields a summary or
            // recommended section with an empty title, plus any pending sections.
            if (collections != null) {

                //add top sections
                addTopSections();

                int platformId = ConfigurationCache.getInstance().getRootCategoryId();

                // Outside the root category a summary section goes first, preselected to
                // the collection marked selected in the content and given its sort filters.
                if (categoryId != platformId) {
                    // If the content request never succeeded, categoryContent is null, so this
                    // section gets no preselected collection and applySectionInfo gives it no
                    // filter lists.
                    MediaGridFragment newSection = createSection(collections.isEmpty() ? "" : MainActivity.getInstance().getResources().getString(R.string.media_grid_all_subcategories), findSelectedCollection(categoryContent), null, MediaGridUtils.layoutForMode(useLargeLayout), categoryId, null, sortOrder);
                    newSection.setFromFeed(showAll);
                    applySectionInfo(categoryContent, newSection);
                    sections.add(new android.support.v4.util.Pair<String, Fragment>(newSection.getCategoryTitle(), newSection));
                } else {
                    // In the root category the recommended section is added only when a position
                    // of 0 or more was set.
                    if (recommendedPosition >= 0) {
                        MediaGridFragment recomSection = createSection(collections.isEmpty() ? "" : MainActivity.getInstance().getResources().getString(R.string.media_grid_recommended), null, null, MediaGridUtils.layoutWithBigItem(useLargeLayout), categoryId, null, sortOrder);
                        recomSection.markShowWithPack();
                        recomSection.setFromFeed(showAll);
                        sections.add(new android.support.v4.util.Pair<String, Fragment>(recomSection.getCategoryTitle(), recomSection));
                    }
                }

                MediaGridFragment newSection;
                for (int i = 0; i < collections.size(); i++) {
                    if (collections.get(i) != null) {
                        // One section per non-null collection, titled by the collection's type and
                        // sharing the category id and sort order.
                        newSection = createSection(collections.get(i).type, collections.get(i), null, MediaGridUtils.layoutForMode(useLargeLayout), categoryId, null, sortOrder);
                        newSection.setFromFeed(showAll);
                        sections.add(new android.support.v4.util.Pair<String, Fragment>(newSection.getCategoryTitle(), newSection));
                        if (DEBUG_LOG && LOG_VERBOSE)
                            AppLog.verbose(TAG, "Adding section " + collections.get(i).type);
                    }
                }

                // Bottom-placed pending sections are appended before middle-placed ones.
                addPrimarySections();

                return true;
            }
        } catch (Exception e) {
            if (e instanceof RpcException)
                lastError = (RpcException) e;
            if (DEBUG_LOG)
                AppLog.info(TAG, "Collections download failed for catid " + categoryId + ", exception: " + AppLog.getStackTrace(e));
            return false;
        }

        return false;
    }

    public void setShowAll() {
        showAll = true;
    }

    @SuppressWarnings("unchecked")
    private boolean loadSubcategories() {
        List<SubCategory> subcategories = null;

        if (categoryId == ConfigurationCache.getInstance().getRootCategoryId()) {
            useLargeLayout = true;
        }

        try {

            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    subcategories = NavigationApi.getInstance().getSubCategories(categoryId);
                } catch (RpcException rpc) {
                    if (i == (MAX_RETRIES - 1))
                        throw rpc;
                }
                // A non-null list, even an empty one, ends the retries.
                if (subcategories != null)
                    break;
                if (!NetworkUtils.isConnected())
                    break;
                Thread.sleep(AppUtils.randomDelayMillis());
            }

            if (subcategories != null) {
                addTopSections();

                Pair<Integer, Integer> mode = MediaGridUtils.layoutForMode(useLargeLayout);
                // The first section covers the whole category, and all subcategory sections share
                // the span pair computed once above.
                MediaGridFragment newSection = createSection(subcategories.isEmpty() ? "" : CpGoProcess.getInstance().getResources().getString(R.string.media_grid_all_subcategories), null, null, mode, categoryId, null, sortOrder);
                sections.add(new android.support.v4.util.Pair<String, Fragment>(newSection.getCategoryTitle(), newSection));

                for (int i = 0; i < subcategories.size(); i++) {
                    if (subcategories.get(i) != null) {
                        // Each section loads the category whose id is parsed from the
                        // subcategory's media id. A non-numeric id throws NumberFormatException,
                        // the outer catch returns false, and deliverResult then reports an error
                        // instead of the sections built so far.
                        newSection = createSection(subcategories.get(i).getName(), null, null, mode, Integer.parseInt(subcategories.get(i).getSubCategory().getMediaId()), null, sortOrder);
                        sections.add(new android.support.v4.util.Pair<String, Fragment>(newSection.getCategoryTitle(), newSection));
                        if (DEBUG_LOG && LOG_VERBOSE)
                            AppLog.verbose(TAG, "Adding section " + subcategories.get(i).getName());
                    }
                }
                addPrimarySections();
                return true;
            }
        } catch (Exception e) {
            if (e instanceof RpcException)
                lastError = (RpcException) e;
            if (DEBUG_LOG)
                AppLog.info(TAG, "Collections download failed for catid " + categoryId + ", exception: " + AppLog.getStackTrace(e));
            return false;
        }

        return false;
    }

    /**
     * Builds one section per filter of the packet.
     */
    private boolean loadPackets() {
        List<Filter> packetHierarchy = null;
        try {
            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    packetHierarchy = NavigationApi.getInstance().getPacketTreeNavigation(packetId);
                } catch (RpcException rpc) {
                    if (i == (MAX_RETRIES - 1))
                        throw rpc;
                }
                // Here an empty hierarchy counts as a failed attempt and is retried, unlike the
                // empty lists accepted by the other loaders.
                if ((packetHierarchy != null) && (!packetHierarchy.isEmpty()))
                    break;
                if (!NetworkUtils.isConnected())
                    break;
                Thread.sleep(AppUtils.randomDelayMillis());
            }

            if ((packetHierarchy != null) && (!packetHierarchy.isEmpty())) {
                addTopSections();
                MediaGridFragment newSection;
                for (int i = 0; i < packetHierarchy.size(); i++) {
                    if (packetHierarchy.get(i) != null) {
                        // Filters with code "movie" in any letter case get the large layout. The
                        // field is set before each createSection call because createSection reads
                        // it to decide grid-readiness.
                        if ("movie".equalsIgnoreCase(packetHierarchy.get(i).code)) {
                            useLargeLayout = true;
                        } else {
                            useLargeLayout = false;
                        }
                        ArrayList<Filter> filterList = new ArrayList<>();
                        filterList.add(packetHierarchy.get(i));
                        // Each section gets a one-element filter list, category id -1 and the
                        // packet id, so it shows only that filter's content within the packet.
                        newSection = createSection(packetHierarchy.get(i).value, null, filterList, MediaGridUtils.layoutForMode(useLargeLayout), -1, packetId, sortOrder);
                        newSection.markLoadPackContent();
                        sections.add(new android.support.v4.util.Pair<String, Fragment>(newSection.getCategoryTitle(), newSection));
                        if (DEBUG_LOG && LOG_VERBOSE)
                            AppLog.verbose(TAG, "Adding packet section " + packetHierarchy.get(i).value);
                    }
                }

                addPrimarySections();
                return true;
            }
        } catch (Exception e) {
            if (e instanceof RpcException)
                lastError = (RpcException) e;
            if (DEBUG_LOG)
                AppLog.info(TAG, "Pck download fail. pack:" + packetId + ", exc: " + AppLog.getStackTrace(e));
            return false;
        }
        return false;
    }

    /**
     * Creates the fragment through newInstance, then applies the loader-wide settings: columns,
     * grid-ready when useLargeLayout is set, animation for forceCompact, custom scroll for
     * compactMode, the listeners and pending refresh for autoLoad.
     */
    private MediaGridFragment createSection(String title, Collection collection, ArrayList<Filter> filters, Pair<Integer, Integer> mode, int categoryId, String packetId, String sortOrder) {
        MediaGridFragment section = MediaGridFragment.newInstance(title, collection, filters, mode, categoryId, packetId, sortOrder);
        section.setColumnCount(this.columns);

        if (useLargeLayout)
            section.markGridReady();

        if (forceCompact)
            section.markAnimateOnLoad();

        if (compactMode)
            section.markUseCustomScroll();

        if (forceCompact)
            section.markAnimateOnLoad();

        if (filterListener != null)
            section.setAdapterListener(filterListener);

        if (actionListener != null)
            section.setListener(actionListener);

        if (autoLoad) {
            section.markPendingRefresh();
        }

        section.setColumnCount(this.columns);

        return section;
    }

    /**
     * Appends, in list order, the pending sections whose placement equals type; titles are not
     * checked, so a null title is passed through.
     */
    private void addSectionsOfType(int type) {
        if ((pendingSections != null) && (!pendingSections.isEmpty())) {
            for (int i = 0; i < pendingSections.size(); i++) {
                if ((pendingSections.get(i) != null) &&
                        (pendingSections.get(i).first != null) && (pendingSections.get(i).first.second != null) &&
                        (pendingSections.get(i).second != null) && (pendingSections.get(i).second == type)) {
                    sections.add(new android.support.v4.util.Pair<String, Fragment>(pendingSections.get(i).first.first, pendingSections.get(i).first.second));
                }
            }
        }
    }

    private void addPrimarySections() {
        addSectionsOfType(POS_BOTTOM);
        addSectionsOfType(POS_MIDDLE);
    }

    private void addTopSections() {
        addSectionsOfType(POS_TOP);
    }


    /**
     * Returns the first collection marked selected in the content's sortNavigation. A null
     * sortNavigation, null list or null entry throws inside the try and yields null.
     */
    private Collection findSelectedCollection(CategoryContent categoryContent) {
        if (categoryContent == null)
            return null;
        try {
            List<Collection> firstCollections = categoryContent.sortNavigation.collections;
            for (int i = 0; i < firstCollections.size(); i++) {
                if (firstCollections.get(i).selected)
                    return firstCollections.get(i);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Gives the summary section the content's filter lists and collections; it does nothing when
     * the content, its sortNavigation or the fragment is null.
     */
    private void applySectionInfo(CategoryContent categoryContent, MediaGridFragment fragment) {
        if ((categoryContent != null) && (categoryContent.sortNavigation != null) && (fragment != null)) {
            fragment.setFilterLists(categoryContent.sortNavigation.filterLists);
            fragment.setCollections(categoryContent.sortNavigation.collections);
        }
    }
}
