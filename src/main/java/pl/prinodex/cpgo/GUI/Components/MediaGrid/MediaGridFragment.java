/*
 * Hosts a MediaGrid inside this fragment's layout and keeps it across view recreation. The factory
 * and setters store the source, filters, page range and display flags, which createGrid reads when
 * onCreateView inflates the layout, so they must be set first. On the first view the grid is built
 * and the first 60 items of the category or pack are requested. On a later view the existing grid
 * is rebound to the new container, and its saved items and scroll position are restored when it
 * held any. The column count follows the page range and the orientation, and onDestroyView
 * releases the grid's layout.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.CustomizedScrollRecyclerView;
import pl.prinodex.cpgo.GUI.Components.Listeners.LifecycleCallbacks;
import pl.prinodex.cpgo.GUI.Components.Listeners.TabChangeListener;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

public class MediaGridFragment extends Fragment {

    private MediaGrid mediaGrid;
    private RelativeLayout container;
    private View rootView;
    private boolean gridCreated = false;
    private int columnCount = 0;
    
    private boolean pendingRefresh;
	private boolean animateOnLoad;
	private boolean loadPacketContent;

    private boolean useCustomScroll = false;
    private int categoryId = -666;
    
    private String categoryTitle;
    private Collection collection;

    private String packName;
    
	private Pair<Integer, Integer> pageRange;
	private boolean hasPageRange = false;
    
	private TabChangeListener adapterListener;
	private ArrayList<Filter> filters;
	private boolean fromFeed;
    private LifecycleCallbacks listener;
    private ScrollView scrollView;
    private boolean gridReady;
    private boolean showWithPack;
    private String searchTitle;
    private List<Navigation.FilterList> filterLists;
    private List<Collection> collections;

    /**
     * A category id of 0 is logged with a new exception to capture its stack trace, but the
     * fragment is still returned.
     */
    public static final MediaGridFragment newInstance(String title, Collection collection, ArrayList<Filter> filters, Pair<Integer, Integer> pageRange, int categoryId, String packName, String searchTitle) {

        MediaGridFragment f = new MediaGridFragment();
        f.setCategoryTitle(title);
        f.setCollection(collection);
        f.setFilters(filters);
        f.setPageRange(pageRange);
        f.setCategoryId(categoryId);
        f.setPackName(packName);
        f.setSearchTitle(searchTitle);

        if (categoryId == 0) {
        	AppUtils.logError("Cat id == 0! TITLE: "+title+", COLLECTION: "+(collection != null ? collection.type: "none")+", PRISM_CAT: "+searchTitle+", PACK: "+packName, new Exception());
        }

        return f;

    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A grid surviving from an earlier view means this is a recreation, which lets createGrid
    	// restore saved items instead of reloading.
    	if (mediaGrid != null) {
    		hasPageRange = true;
    	}
    	
   		View view = inflater.inflate(R.layout.fragment_media_grid, container, false);
   	
		bindViews(view);
		
        rootView = view;

        // Feed grids start in the view mode saved under category_view_mode, grid by default.
        if (fromFeed) {
        	
        	int categoryViewMode = SharedPreferencesUtils.getInt("category_view_mode", MediaGrid.LOAD_MODE_GRID);
        	
        	if (categoryViewMode == MediaGrid.LOAD_MODE_LIST) {
        		mediaGrid.switchToListMode(false);
        	} else {
        		mediaGrid.switchToGridMode();
        	}
        }
		
		return rootView;
	}

    /**
     * Read only when a new grid is built, so it has no effect on a grid that already exists.
     */
    public void markPendingRefresh() {
    	pendingRefresh = true;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    private void bindViews(View view) {
        container = (RelativeLayout) view.findViewById(R.id.fragment_media_grid_container);
        createGrid();
    }

    public void setListener(LifecycleCallbacks listener) {
        this.listener = listener;
    }

    public void setFromFeed(boolean fromFeed) {
        this.fromFeed = fromFeed;
    }

	public void markShowWithPack() {
		this.showWithPack = true;
	}
    
    /**
     * Builds and configures a new grid, or, if one exists, keeps its first visible position and
     * items before rebinding it to the current container and clearing its adapter.
     */
    public void createGrid() {

        int fromY = 0;
        ArrayList<MediaGridItem> temp = null;
        
        if (mediaGrid == null) {

            mediaGrid = new MediaGrid(getActivity(), container, getColumnCount(), useCustomScroll);

            mediaGrid.setQuery(searchTitle);

            // markGridReady sets gridCreated and gridReady together, so first-page load and retry
            // are switched on together.
            if (gridCreated) {
                mediaGrid.enableFirstPageLoad();
            }

            if (gridReady) {
                mediaGrid.enableRetry();
            }

            if (showWithPack) {
                mediaGrid.enableRefresh();
            }

            if (collection != null) {
                mediaGrid.setMaxItems(collection.count);
            }

            if (listener != null) {
                mediaGrid.setLoadMoreListener(listener);
            }

            // A pending refresh puts the grid in no-access mode with no click action on the empty
            // view.
            if (pendingRefresh) {
                mediaGrid.setEmptyClickListener(null);
                mediaGrid.setNoAccessMode();
            }

            mediaGrid.setFilterLists(filterLists);
            mediaGrid.setCollections(collections);
            mediaGrid.setStateListener(adapterListener);
            // Uses the columnCount field from setColumnCount, 0 unless set, not the page-range
            // count passed to the constructor.
            mediaGrid.setItemLayoutId(columnCount);

            if (animateOnLoad) {
                mediaGrid.setAnimateOnLoad();
            }

        } else {

			/* Let's get mediaGrid ready for reloading.
			 * Get scroll position and all items for future use.
			 */

			fromY = mediaGrid.getFirstVisiblePosition(false);
			temp = mediaGrid.getAdapter().getItems();
			
			mediaGrid.setUp(getActivity(), container, getColumnCount(), useCustomScroll);
			mediaGrid.clearAdapter();
			
		}
        
		// Runs in both paths, so a rebound grid's recycler view gets the parent ScrollView again.
		attachScrollParent();

		mediaGrid.setMediaGridAdapter();
		
		if (hasPageRange && temp != null && !temp.isEmpty()) {
			
			/* If mediaGrid has already been created
			 * load all saved items to mediaGrid
			 */
			
			mediaGrid.getAdapter().updateItems(temp, getColumnCount());
			mediaGrid.showContent();
			mediaGrid.scrollToPosition(fromY);
			
			if (mediaGrid.getLayoutMode() == MediaGrid.LOAD_MODE_LIST) {
				mediaGrid.switchToListMode(true);
			}
			
			// When the saved items already reach the grid's max items, taken from the collection
			// count, the footer count is set to 0.
			if (temp != null && temp.size() == mediaGrid.getMaxItems()) {
				mediaGrid.updateFooterCount(0);
			}
			
		} else {

			// A fresh load starts at offset 0 with 60 items, by pack name after
			// markLoadPackContent and by category otherwise.
			if (loadPacketContent) {
				mediaGrid.loadPacketContent(getPackName(), getFilters(), 0, 60);
			} else {
				mediaGrid.loadCategoryContent(getCategoryId(), getFilters(), getCollection(), 0, 60);
			}

        }  
    }

	public void setPageRange(Pair<Integer, Integer> pageRange) {
    	this.pageRange = pageRange;
    }

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setFilters(ArrayList<Filter> filters) {
		this.filters = filters;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

    public void setPackName(String packName) {
        this.packName = packName;
    }

	public void setCategoryTitle(String title) {
        this.categoryTitle = title;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

	public Collection getCollection() {
		return collection;
	}

	public ArrayList<Filter> getFilters() {
		return filters;
	}

	public Pair<Integer, Integer> getPageRange() {
		return pageRange;
	}

	public int getCategoryId() {
		return categoryId;
	}

    public String getPackName() {
        return packName;
    }
    
	public void markUseCustomScroll() {
		useCustomScroll = true;
	}

	public MediaGrid getMediaGrid() {
		return mediaGrid;
	}

	/**
	 * May be called before the grid exists; the view is then kept and attached during createGrid.
	 */
	public void setScrollView(ScrollView scrollView) {

		this.scrollView = scrollView;

		if (mediaGrid != null) {
			attachScrollParent();
		}

	}
	
	/**
	 * Only a CustomizedScrollRecyclerView takes the parent scroll; other recycler views are left
	 * unchanged.
	 */
	private void attachScrollParent() {


		RecyclerView view = mediaGrid.getRecyclerView();

		if (view != null) {
			if (view instanceof CustomizedScrollRecyclerView) {
				((CustomizedScrollRecyclerView)view).setParentScroll(scrollView);
			}
		}
		
	}

	public void markGridReady() {
		gridCreated = true;
		gridReady = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

    }
    
    /**
     * Recomputes the columns for the current orientation; does nothing until the grid exists.
     */
    public void updateColumns(boolean completelyVisible) {
    	
    	int colCount = getColumnCount();

    	if (mediaGrid != null) {
			mediaGrid.updateColumns(colCount, completelyVisible);
		}
    
    }
    
	public void setAdapterListener(TabChangeListener adapterListener) {
		this.adapterListener = adapterListener;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}
	
	public void markAnimateOnLoad() {
		animateOnLoad = true;
	}

	public void markLoadPackContent() {
		loadPacketContent = true;
	}

    public void setFilterLists(List<Navigation.FilterList> filterLists) {
        this.filterLists = filterLists;
    }

	public void setCollections(List<Collection> collections) {
		this.collections = collections;
	}

    /**
     * The page range holds portrait columns first and landscape columns second; for example, (2,
     * 4) gives 2 in portrait and 4 in landscape, and no range gives 1.
     */
    public int getColumnCount() {
        
    	if (getPageRange() == null) {
            return 1;
        }

		if (ScreenUtils.isLandscape()) {
			return getPageRange().second;
		}
		
    	return getPageRange().first;
    }

    /**
     * Destroys the grid layout and empties the root view but keeps the mediaGrid field, so the
     * next onCreateView takes the reuse path.
     */
    public void releaseGrid() {

        if (mediaGrid != null) {
            mediaGrid.destroyLayout();
        }

        View rootView = getView();

        if (rootView != null) {
            if (rootView instanceof ViewGroup) {
                ((ViewGroup)rootView).removeAllViews();
            }
        }
    }

    /**
     * Releases the grid after the superclass call, each time the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseGrid();
    }
}
