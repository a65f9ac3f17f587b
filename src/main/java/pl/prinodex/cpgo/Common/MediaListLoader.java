/*
 * Loads the TV channel list in pages from NavigationApi on a background thread. It keeps two
 * in-memory stores: items for unfiltered requests and filteredItems for the last filter set. Each
 * load call cancels a still-running task and starts a new LoadTask thread. That thread either
 * answers from a store that already holds enough items, or fetches a page, merges it in under the
 * loader's monitor and takes the offset and limit from the response. When revalidating,
 * ensureAccess marks the items the payment service reports as accessible, blocking until its
 * callback arrives. Results go first to the listener passed with the call, then to the listeners
 * added with addListener, and neither is told once the task is cancelled.
 */
package pl.prinodex.cpgo.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.prinodex.cpgo.Media.AccessProduct;
import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppConstants;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class MediaListLoader {
    /**
     * Starting limit for both stores; clear and resetFiltered restore it until a response supplies
     * the server's own limit.
     */
    public static final int MAX_LIMIT = 1000;

    /**
     * Number of getChannels attempts fetchPage makes before reporting an error, null or empty
     * result.
     */
    protected static final int RETRY_COUNT = 2;
    /**
     * Evaluated once when the class is initialized: 48 on tablets in both tablet branches, 36
     * otherwise.
     */
    public static final int PAGE_SIZE = computePageSize();
    /**
     * Monitor used only by ensureAccess to wait for the payment callback. It is separate from the
     * loader's own monitor, which guards the load state.
     */
    private final Object lock = new Object();
    
    /**
     * Copy of the filters from the last applied response. Requests are compared against it with
     * List.equals, so the same filters in a different order count as a change.
     */
    protected List<Filter> filters;
    
    //pagination
    protected int defaultOffset = 0;
    /**
     * Offset and limit for each store, overwritten by the values the server returns with each
     * page.
     */
    protected int defaultLimit = MAX_LIMIT;
    protected int filteredOffset = 0;
    protected int filteredLimit = MAX_LIMIT;
    
    /**
     * Thread and task of the latest load; a new doLoad cancels the old task only while its thread
     * is still alive.
     */
    protected Thread loadThread = null;
    protected CancelableTask loadTask = null;
    
    /**
     * mergeItems may replace either store with the response's own list object when the store is
     * empty, so references handed out earlier can stop tracking the store.
     */
    protected List<MediaDef> items = new ArrayList<MediaDef>();
    protected List<MediaDef> filteredItems = new ArrayList<MediaDef>();
    
    // listeners
    protected CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<MediaListLoader.Listener>();
    
    /**
     * Cancels a running load task and clears stored data.
     */
    public synchronized void cancel() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        clear();
    }
    
    public boolean hasItems() {
        return items != null && items.size() > 0;
    }
    
    /**
     * load and loadItems differ only in revalidate. Both pass init as false and return at once,
     * and results arrive on the listener from the worker thread.
     */
    public synchronized void load(int limit, List<Filter> filters, MediaListLoader.Listener listener) {
        doLoad(limit, filters, listener, false, false);
    }
    
    public synchronized void loadItems(int limit, List<Filter> filters, MediaListLoader.Listener listener, boolean revalidate) {
        doLoad(limit, filters, listener, revalidate, false); 
    }
    
    /**
     * Runs on the caller's thread under the loader's monitor. The anonymous run below calls
     * LoadTask's own doLoad, which shadows this method, so each call starts exactly one thread.
     */
    public synchronized void doLoad(final int limit, final List<Filter> filters, final MediaListLoader.Listener listener, final boolean revalidate, final boolean init) {
        if (loadThread != null && loadTask != null && loadThread.isAlive()) {
            loadTask.cancel();
        }

        loadTask = new LoadTask() {
            @Override
            public void run() {
                doLoad(limit, filters, listener, revalidate, init);
            }
        };

        loadThread = new Thread(loadTask);
        loadThread.start();
    }
    
    /**
     * Returns the live store, not a copy: filteredItems when the filters equal the stored ones, a
     * new empty list when they differ, and items when no filters are given.
     */
    public List<MediaDef> getItems(List<Filter> filters) {
        if (filters != null && filters.size() > 0) {
            if (!filters.equals(this.filters)) {
                return new ArrayList<MediaDef>();
            } else {
                return filteredItems;
            }
        } else {
            return items;
        }
    }
    
    public List<MediaDef> getItems(List<Filter> filters, int limit) {
        return getItemsInRange(filters, 0, limit);
    }
    
    /**
     * Limit acts as the end index of subList, so from 10 with limit 20 gives elements 10 to 19.
     * When limit is not below the store size, the whole store is returned whatever from is. The
     * sublist is a view backed by the store.
     */
    public List<MediaDef> getItemsInRange(List<Filter> filters, int from, int limit) {
        if (filters != null && filters.size() > 0) {
            if (!filters.equals(this.filters)) {
                return new ArrayList<MediaDef>();
            } else {
                return getFilteredItemsRange(from, limit);
            }
        } else {
            return getItemsRange(from, limit);
        }
    }

    private List<MediaDef> getFirstItems(int limit) {
        return getItemsRange(0, limit);
    }
    
    private List<MediaDef> getItemsRange(int from, int limit) {
        return (limit < items.size()) ? items.subList(from, limit) : items;
    }
    
    private List<MediaDef> getFilteredFirstItems(int limit) {
        return getFilteredItemsRange(0, limit);
    }
    
    private List<MediaDef> getFilteredItemsRange(int from, int limit) {
        return (limit < filteredItems.size()) ? filteredItems.subList(from, limit) : filteredItems;
    }
    
    public int getDefaultLimit() {
        return getLimit(null); 
    }
    
    public int getLimit(List<Filter> filters) {
        return (filters != null && filters.size() > 0) ? filteredLimit : defaultLimit;
    }
    
    /**
     * True once the unfiltered store holds at least defaultLimit items; that limit starts at 1000
     * and then follows the server's value.
     */
    public boolean isFull() {
        return (items != null && items.size() >= defaultLimit);
    }
    
    public List<MediaDef> getAllItems() {
        return items;
    }
    
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }
    
    /**
     * Linear scan by mediaId; permalink must not be null, since equals is called on it.
     */
    public MediaDef findById(String permalink) {
        if (items != null) {
            for (MediaDef item : items) {
                if (permalink.equals(item.mediaId)) {
                    return item;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Sets access on the caller's own MediaDef objects, but iterates a copied list so the callback
     * walks a fixed snapshot.
     */
    public void ensureAccess(final List<MediaDef> items){
        final List<MediaDef> l = new ArrayList<MediaDef>(items);
        List<MDProduct> products = new ArrayList<MDProduct>();
        for (MediaDef item : l) {
            if (item != null && item.getProduct() != null) {
                products.add(item.getProduct());
            }
        }
    
        // A one-element array lets the anonymous callback set the flag the waiting thread reads;
        // both sides touch it only under lock.
        final boolean[] done = new boolean[1];
        // The returned flag decides whether to wait; when it is false, the method returns without
        // waiting for the callback.
        boolean areMissingRights = PaymentService.getInstance().fetchAccessProducts(
                products,
                new PaymentService.PaymentCallback() {
                    @Override
                    public void onResult(Object response, boolean isError) {
                        @SuppressWarnings("unchecked")
                        List<AccessProduct> accessResults = (List<AccessProduct>) response;

                        if (accessResults != null) {
                            for (AccessProduct accessProduct : accessResults) {
                                for (MediaDef item : l) {
                                    // Matching is by product equality, so an item is updated by
                                    // every access result whose product equals its own. With
                                    // status 0, the copy in MediaDefCache is also updated when it
                                    // lacks access.
                                    if ((item != null) && accessProduct.getProduct().equals(item.getProduct())) {
                                        // status 0 grants access
                                        if (accessProduct.getAccess().getStatus().intValue() == 0) {
                                            item.setAccess(true);
                                            MediaDef itemFromCache = MediaDefCache.getInstance().getCached(item.getMediaId());
                                            if ((itemFromCache != null) && !itemFromCache.hasAccess()) {
                                                itemFromCache.setAccess(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // onResult and onError both end by setting done and waking the waiter, so
                        // the wait below ends on either outcome.
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onError(RpcException e, int response, boolean isError) {
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                }
        );

        if(areMissingRights){
            synchronized (lock) {
                try {
                    // The loop also covers a callback that finished before the wait began, since
                    // done is already true then, and it covers spurious wakeups.
                    while (!done[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    
    /**
     * An empty target store is replaced by the fetched list; otherwise the store and the fetched
     * items go to MediaDef.addMissing. Returns whichever store the filters select.
     */
    private List<MediaDef> mergeItems(List<Filter> filters, List<MediaDef> items) {
        final boolean filtered = (filters != null && filters.size() > 0);
        if (filtered) {
            if (filteredItems.size() <= 0)
                filteredItems = items;
            else
                MediaDef.addMissing(filteredItems, items);
        } else {
            if (this.items.size() <= 0)
                this.items = items;
            else
                MediaDef.addMissing(this.items, items);
        }
        return filtered ? filteredItems : this.items;
    }
    
    /**
     * Empties the stores and the loader's own filter copy in place, and resets both offsets to 0
     * and both limits to MAX_LIMIT.
     */
    public synchronized void clear() {
        if (items != null && items.size() > 0) {
            items.clear();
        }

        if (filteredItems != null && filteredItems.size() > 0) {
            filteredItems.clear();
        }

        if (filters != null && filters.size() > 0) {
            filters.clear();
        }

        // pagination
        defaultOffset = 0;
        defaultLimit = MAX_LIMIT;
        filteredOffset = 0;
        filteredLimit = MAX_LIMIT;
    }

    /**
     * Runs on the load thread; a fetched response is applied under the loader's lock, other reads
     * and writes of loader fields are not.
     */
    abstract class LoadTask extends CancelableTask {
        /**
         * Caps max at the smaller of limit and the store's limit, and answers from the store when
         * it holds at least max items. For example, limit 100 with a stored limit of 1000 and 120
         * items delivers the first 100. Otherwise, init fetches max items from offset 0, a
         * non-empty store with unchanged filters fetches the next page, and anything else fetches
         * the first page.
         */
        void doLoad(final int limit, final List<Filter> filters, final Listener listener, final boolean revalidate, final boolean init) {
            if (filters != null && filters.size() > 0) {
                // Resetting before max is computed means a new filter set is capped by MAX_LIMIT
                // rather than by the previous server limit.
                boolean filtersChanged = isFilterChanged(filters);
                if (filtersChanged) {
                    resetFiltered();
                }

                final int max = limit > (filteredLimit) ? (filteredLimit) : limit;
                if ((filteredItems != null) && (filteredItems.size() >= max) && !filtersChanged) {
                    // With revalidate, access is refreshed on the stored items before they are
                    // delivered; cached is true in both branches.
                    if (!revalidate) {
                        // return from cache
                        if (listener != null && !isCancelled()) {
                            listener.onReady(getFilteredFirstItems(max), filters, true);
                        }
                    } else {
                        // refresh
                        ensureAccess(filteredItems);
                        
                        if (listener != null && !isCancelled()) {
                            listener.onReady(getFilteredFirstItems(max), filters, true);
                        }
                    }
                } else {
                    // revalidate is passed on as hasAccess, so it also decides whether fetched
                    // pages go through ensureAccess.
                    if (init) {
                        loadItems(max, filters, listener, revalidate);
                    } else if (filteredItems != null && filteredItems.size() > 0 && !filtersChanged) {
                        loadFilteredPage(filters, listener, revalidate);
                    } else {
                        loadFirstPage(filters, listener, revalidate);
                    }
                }
            } else {
                final int max = limit > (defaultLimit) ? (defaultLimit) : limit;
                // The size check above 0 means an empty store always fetches, even when max is 0.
                if ((items != null) && (items.size() > 0) && (items.size() >= max)) {
                    if (!revalidate) {
                        // return from cache
                        if (listener != null && !isCancelled()) {
                            listener.onReady(getFirstItems(max), filters, true);
                        }
                    } else {
                        // refresh
                        ensureAccess(items);
                        
                        if (listener != null && !isCancelled()) {
                            listener.onReady(getFirstItems(max), filters, true);
                        }
                    }
                } else {
                    if (init) {
                        loadItems(max, filters, listener, revalidate);
                    } else if (items != null && items.size() > 0) {
                        loadFilteredPage(filters, listener, revalidate);
                    } else {
                        loadFirstPage(filters, listener, revalidate);
                    }
                }
            }
        }
        
        private void loadFirstPage(final List<Filter> filters, final Listener listener, final boolean hasAccess) {
            fetchPage(filters, listener, 0, PAGE_SIZE, hasAccess);
        }
        
        private void loadFilteredPage(final List<Filter> filters, final Listener listener, final boolean hasAccess) {
            // The next offset is the stored offset plus one page; after a first page at offset 0,
            // a phone requests offset 36.
            int offset = (filters != null && filters.size() > 0) ? filteredOffset + PAGE_SIZE : defaultOffset + PAGE_SIZE;
            fetchPage(filters, listener, offset, PAGE_SIZE, hasAccess);
        }
        
        private void loadItems(int limit, final List<Filter> filters, final Listener listener, final boolean hasAccess) {
            fetchPage(filters, listener, 0, limit, hasAccess);
        }
        
        /**
         * Blocks the load thread for up to RETRY_COUNT calls plus random sleeps; a response whose
         * results are null counts as a failure and is retried.
         */
        private void fetchPage(final List<Filter> filters, final Listener listener, final int offset, final int limit, final boolean hasAccess) {
            if (isCancelled()) {
                return;
            }
            
            if (filters != null && filters.size() > 0) {
                // this.filters changes only after a response, so for a new filter set already
                // reset in doLoad, this reset runs again.
                boolean filtersChanged = isFilterChanged(filters);
                if (filtersChanged) {
                    resetFiltered();
                }
            }
            
            CategoryContent response = null;
            RpcException exception = null;
            int retryCount = 0;
            // The last attempt's response survives the loop. A response with null results
            // therefore ends on the empty path, not the no-response path.
            while (retryCount < RETRY_COUNT) {
                try {
                    response = NavigationApi.getInstance().getChannels(AppConstants.ViewMode.TV, filters, null, offset, limit);
                } catch (RpcException e) {
                    exception = e;
                    e.printStackTrace();
                }

                if (response == null || response.getResults() == null) {
                    if (isCancelled()) {
                        return;
                    }
                    try {
                        // An interrupt only cuts the sleep short; the attempt still counts.
                        Thread.sleep(AppUtils.randomDelayMillis());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryCount++;
                } else {
                    break;
                }
            }
            
            // process response
            if (response != null) {
                List<MediaDef> items = response.getResults();
                List<MediaDef> result = null;
                // Pagination, stored filters and the merge are applied under the same monitor that
                // load, cancel and clear hold. The cancel check inside keeps a cancelled task from
                // writing.
                synchronized (MediaListLoader.this) {
                    if (isCancelled()) {
                        return;
                    }
                    // handle pagination
                    if (filters != null && filters.size() > 0) {
                        filteredLimit = response.limit;
                        filteredOffset = response.offset;
                    } else {
                        defaultLimit = response.limit;
                        defaultOffset = response.offset;
                    }

                    // Stores a copy so that later changes to the caller's list do not alter future
                    // comparisons.
                    MediaListLoader.this.filters = (filters != null) ? new ArrayList<Filter>(filters) : null;

                    if (items != null && items.size() > 0) {
                        result = mergeItems(filters, items);
                    }
                }

                // result is null when the response carried no items, which leads to onEmpty.
                if (result != null) {
                    if (hasAccess) {
                        ensureAccess(result);
                    }
                    if (listener != null && !isCancelled())
                        listener.onReady(result, MediaListLoader.this.filters, false);
                    // Registered listeners are told only while the task is not cancelled.
                    if (!isCancelled())
                        notifyListeners(Listener.State.READY, result, MediaListLoader.this.filters, false);
                } else {
                    // no items
                    if (listener != null && !isCancelled())
                        listener.onEmpty();
                    if (!isCancelled())
                        notifyListeners(Listener.State.EMPTY, null, null, false);
                }
            } else {
                // no response
                if (listener != null && !isCancelled()) {
                    // The call's listener gets onError when getChannels threw and onNull
                    // otherwise; registered listeners get only the NULL state in both cases.
                    if (exception != null) {
                        // send error to listener
                        listener.onError(exception);
                    } else {
                        listener.onNull();
                    }
                }
                if (!isCancelled())
                    notifyListeners(Listener.State.NULL, null, null, false);
            }
        }
    }
    
    /**
     * filters must be non-null here; both callers check that first.
     */
    private boolean isFilterChanged(List<Filter> filters) {
        // filters changed compared to those in local storage
        return !filters.equals(this.filters);
    }

    /**
     * Replaces filteredItems instead of clearing it, so a list returned earlier by getItems keeps
     * its contents.
     */
    public void resetFiltered() {
        // pagination
        filteredLimit = MAX_LIMIT;
        filteredOffset = 0;
        // local storage
        filteredItems = new ArrayList<MediaDef>();
    }
    
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }
    
    /**
     * Iterates a snapshot of the copy-on-write list, so listeners added or removed during a
     * callback do not affect this pass. Errors have no state here.
     */
    protected void notifyListeners(Listener.State state, List<MediaDef> items, List<Filter> filters, boolean cached) {
        for (final Listener observer : listeners) {
            switch (state) {
            case READY:
                observer.onReady(items, filters, cached);
                break;
            case EMPTY:
                observer.onEmpty();
                break;
            case NULL:
                observer.onNull();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Case-insensitive id match over the unfiltered store only; returns -1 when the id is absent.
     */
    public int indexOf(MediaDef item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMediaId().equalsIgnoreCase(item.getMediaId()))
                return i;
        }
        return -1;
    }
    
    /**
     * Callbacks arrive on the load thread; cached is true when the result came from a store
     * without a fetch.
     */
    public interface Listener {
        
        public enum State {
            READY,
            EMPTY,
            NULL
        }
        
        public void onReady(List<MediaDef> items, List<Filter> filters, boolean cached);
        public void onError(RpcException exception);
        public void onEmpty();
        public void onNull();
    }
    
    private static int computePageSize() {
        if (ScreenUtils.isTablet()) {

            if (ScreenUtils.isXLargeTablet()) {
                return 48;
            } else {
                return 48;
            }

        } else {
            return 36;
        }
    }
}
