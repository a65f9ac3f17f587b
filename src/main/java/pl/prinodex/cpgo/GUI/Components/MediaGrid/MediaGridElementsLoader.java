/*
 * Loads one page of media definitions off the UI thread and turns them into grid items for a
 * MediaGridCallback. Each constructor picks a source: a category, a pack, related content for an
 * id and query, or explicit id lists. The feed flag selects staff recommendations when no earlier
 * source matches. doInBackground tries the chosen request up to MAX_ATTEMPTS times and keeps the
 * total count and sort navigation in fields. buildItems then maps the results to MediaGridItem
 * objects with thumbnail URLs sized to the column count, and onPostExecute hands them to the
 * callback on the UI thread, choosing first-page or append calls by offset. Setters must run
 * before execute, since the background step reads their fields.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Fragments.Downloaded.DownloadedMediaUtils;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.parser.MediaDefParser;
import pl.prinodex.downloader.DownloadItem;

public class MediaGridElementsLoader extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * Static, so shared by every loader; per-item logging needs both flags on.
	 */
	private static boolean verboseLogging = false;
	private static boolean debugLogging = false;
	
	private static final int MAX_ATTEMPTS = 3;
	
	private static String TAG = "MediaGridElementsLoader";
	
		private int id;
		private String queryText;
		
	    /**
	     * -666 marks that no category was given; the last request branch then sends nothing, so a
	     * loader with no other source ends with no results.
	     */
	    private int categoryId = -666;
	    private ArrayList<Filter> filters;
	    private Collection collection;
	    private boolean byEpisodeOrId;
	    private boolean isPacket;
	    private String packId;
	    private List<Navigation.FilterList> filterLists;
	    private List<Collection> collections;
	    private List<String> packIds;
	    private boolean hasPackIds;
	    private List<String> mediaIds;
		private boolean hasMediaIds;
	    
	    private int offset;
		private int limit;
		
		/**
		 * Total passed to the callback on a first page: the content's limit for category-style
		 * requests, or the built item count when pagination is off.
		 */
		private int totalCount = 0;
		
	    private ArrayList<MediaGridItem> items;
	    private MediaGridCallback callback;
	    private RpcException lastError;
	    private boolean fromFeed;
	    private boolean selectOnAdd = false, highlightOnAdd = false;
	    private boolean useDefaultImage = false;
	    
	    private boolean enablePosters = false, enableThumbnails = false;
	    private boolean enableFiltering = false;
	    private boolean retry = false;
	    private boolean forceRefresh = false;
	    private boolean paginated = true;
	    private boolean infoFooter = false;
	    private int columns;



	/**
	 * Loads one page of a category, optionally narrowed by filters and a collection; with offset 0
	 * the result is delivered as a first page with totals and sort navigation.
	 */
	public MediaGridElementsLoader(int categoryId, ArrayList<Filter> filters, Collection collection, int offset, int limit, int columns, MediaGridCallback callback) {
		
		this.categoryId = categoryId;
		this.filters = filters;
		this.collection = collection;
		this.offset = offset;
		this.limit = limit;
		this.columns = columns;
		this.callback = callback;
		this.selectOnAdd = false;
		this.highlightOnAdd = false;

	}
	
	public MediaGridElementsLoader(String packId, ArrayList<Filter> filters, int offset, int limit, int columns, MediaGridCallback callback) {
		
		isPacket = true;
		this.packId = packId;
		this.filters = filters;
		this.offset = offset;
		this.limit = limit;
		this.columns = columns;
		this.callback = callback;
		this.selectOnAdd = false;
		this.highlightOnAdd = false;

	}

	
	/**
	 * Only one list is used: a non-null first list is loaded through getMediaList (or from
	 * downloads offline), otherwise the second goes through getCategories; with both null no
	 * source flag is set. Offset stays 0, so the result is always delivered as a first page.
	 */
	public MediaGridElementsLoader(List<String> mediaOrCollectionPackIds, List<String> packIds, int columns, MediaGridCallback callback) {


		if(mediaOrCollectionPackIds != null) {
			hasPackIds = true;
			this.packIds = mediaOrCollectionPackIds;
		}
		else if(packIds != null){
			hasMediaIds = true;
			this.mediaIds = packIds;
		}
		this.columns = columns;
		this.callback = callback;
		this.selectOnAdd = false;
		this.highlightOnAdd = false;


	}
		
		/**
		 * The related-content request is only sent while connected; queryText also names the item
		 * status when setUseDefaultImage is on.
		 */
		public MediaGridElementsLoader(int id, String queryText, int offset, int limit, int columns, MediaGridCallback callback) {
			this.byEpisodeOrId = true;
			this.id = id;
			this.queryText = queryText;
			this.offset = offset;
			this.limit = limit;
			this.columns = columns;
			this.callback = callback;
			this.selectOnAdd = false;
			this.highlightOnAdd = false;
		}
			
		public void setSelectOnAdd(boolean selectOnAdd) {
			this.selectOnAdd = selectOnAdd;
		}
	    
		public void setHighlightOnAdd(boolean highlightOnAdd) {
			this.highlightOnAdd = highlightOnAdd;
		}
		
		public void setUseDefaultImage(boolean useDefaultImage) {
			this.useDefaultImage = useDefaultImage;
		}
		
		public void enablePosters() {
			enablePosters = true;
		}
		
		public void enableThumbnails() {
			enableThumbnails = true;
		}
		
		public void markFromFeed() {
			fromFeed = true;
		}
		
    public void enableFiltering() {
        this.enableFiltering = true;
    }

    /**
     * Grid with wide thumbnails: movies get their poster, in poster proportions.
     */
    public void enableLoadAll() {
        enablePosters();
        enableThumbnails();
    }

    /**
     * Items the user has no access to are left out, so a list of only such items ends in the
     * grid's no-access message.
     */
    public void enableNoAccessMode() {
        enableFiltering();
    }

    /**
     * Up to MAX_ATTEMPTS tries; without it a request is tried once.
     */
    public void enableRetry() {
        this.retry = true;
    }

    /**
     * The home screen's recommended section (MediaGridFragment.markShowWithPack): its pages are the
     * staff recommendations, asked anew on every load.
     */
    public void enableRefresh() {
        this.forceRefresh = true;
        markFromFeed();
    }

    /**
     * Can only switch the flag on: once true, a later false leaves it true.
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = this.forceRefresh || forceRefresh;
    }

    /**
     * An id list is loaded in one request; the whole result is the first page.
     */
    public void setPaginated(boolean paginated) {
        this.paginated = paginated;
    }

    /**
     * Whether the grid shows an info footer under an id list.
     */
    public void setInfoFooter(boolean infoFooter) {
        this.infoFooter = infoFooter;
    }
		


     @Override
     protected void onPreExecute() {
    	 if (debugLogging) {

	    	 if (isPacket) {
	    		 AppLog.verbose(TAG, "Load packet content for packid "+packId+", offset "+offset+", limit "+limit);

	    	 } else {
	    		 AppLog.verbose(TAG, "Load category content for catid "+categoryId+", offset "+offset+", limit "+limit);

	    	 }
    	 }
     }

     /**
      * Runs on a worker thread. Each pass sends the request for the first matching branch below; a
      * failed request is swallowed except on the last pass, where it reaches the outer catch. The
      * loop stops on a result, when the device is offline, or when the passes run out.
      */
     @Override
     protected Boolean doInBackground(Void... params){
        try {

            items = new ArrayList<MediaGridItem>();

            CategoryContent categoryContent = null;
            List<MediaDef> results = null;

            // Example: with retry on there are three passes; otherwise one, so the first failure
            // is rethrown at once.
            int attempts = retry ? MAX_ATTEMPTS : 1;
            for (int i = 0; i < attempts; i++) {

				// No try here, so an exception from getCategories ends the loop at once without
				// further passes.
				if (hasMediaIds) {

					List<Category> categories = NavigationApi.getInstance().getCategories(mediaIds);
					results = toMediaDefs(categories);


				} else if(hasPackIds) {
					try {

						// Offline, or in offline mode, each id is read from the download manager
						// instead of the network.
						if (NetworkUtils.isConnected() && !CpGoProcess.getInstance().isOfflineMode()) {

							results = NavigationApi.getInstance().getMediaList(packIds);
						} else {
							for(String packId : packIds) {
								if(results == null) {
									results = new ArrayList<>();
								}
								DownloadItem downloadItem = CpGoProcess.getInstance().getDownloadManager().getDownload(packId);
								// The bytes from getDrmKey are parsed as media JSON; the local
								// image path is stored in label, which resolveThumbnailUrl returns
								// ahead of any remote URL.
								String mediaJson = new String(downloadItem.getDrmKey());
								MediaDef mediaDef = MediaDefParser.parseMediaDef(mediaJson);
								String imagePath = resolveLocalImage(downloadItem);
								mediaDef.label = imagePath;
								results.add(mediaDef);

							}


						}

					} catch (Throwable e) {
						if (i == (attempts - 1)) {
							throw e;
						}
					}

                } else if (isPacket) {

                    try {
                        categoryContent = NavigationApi.getInstance().getPacketContent(packId, filters, offset, limit);

                    } catch (RpcException e) {
                        if (i == (attempts - 1)) {
                            throw e;
                        }
                    }


                } else if (byEpisodeOrId && NetworkUtils.isConnected()) {

                    try {
                        categoryContent = NavigationApi.getInstance().getMediaRelatedContent(id, queryText, offset, limit);

                    } catch (RpcException e) {
                        if (i == (attempts - 1)) {
                            throw e;
                        }
                    }

                } else if(fromFeed) {

                    try {
                        categoryContent = NavigationApi.getInstance().getStaffRecommendations(offset, limit);
                    } catch (RpcException e) {
                        if (i == (attempts - 1)) {
                            throw e;
                        }
                    }

                } else {

                    try {
                        // The sentinel skips the request and leaves categoryContent null, so the
                        // pass counts as empty.
                        if (categoryId != -666) {
                            categoryContent = NavigationApi.getInstance().getCategoryContentWithFlatNavigation(categoryId, filters, collection, offset, limit);
                        }

                    } catch (RpcException e) {
                        if (i == (attempts - 1)) {
                            throw e;
                        }
                    }
                }

                if (results != null) {
                    break;
                }

                if (categoryContent != null ) {
                    break;
                }

                if (!NetworkUtils.isConnected()) {

                    // Quit loop if device is offline
                    break;
                }

                if (i == 1) {

                    // Show retry info for the second attempt
                    AppUtils.showRetryToast((Activity) MainActivity.getInstance());

                }

                // Waits a random delay after each pass that ended without data while connected.
                Thread.sleep(AppUtils.randomDelayMillis());
            }

            if (categoryContent != null) {

                // The total comes from the content's limit field, not from the size of this page.
                totalCount = categoryContent.limit;
                results = categoryContent.getResults();

                // Packs keep no sort navigation, so filterLists and collections stay null for
                // them.
                if (!isPacket) {
                    if(categoryContent.sortNavigation != null) {
                        filterLists = categoryContent.sortNavigation.filterLists;
                        collections = categoryContent.sortNavigation.collections;
                    }
                }

            }

            // storeResults decides success: an empty or fully filtered result counts as a failure.
            return storeResults(results);

        } catch (Exception e) {

            // Only an RpcException is kept; other exceptions leave lastError null, so onError may
            // receive null.
            if (e instanceof RpcException) {
                lastError = (RpcException)e;
            }

            if (debugLogging) {
                AppLog.info(TAG, "Media elements download failed for catid " + categoryId + ", exception: " + AppLog.getStackTrace(e));
            }
        }

        return false;

     }

    /**
     * Filtering runs before the empty check, so when every item is left out the load fails and, at
     * offset 0, onError is called. Unpaginated loads report the built item count as the total;
     * with filtering off, 12 results of which 2 are null give a total of 10.
     */
    private boolean storeResults(List<MediaDef> results) {
        if(enableFiltering) {
            results = MediaAccessUtils.filterAccessible(results);
        }

        if (results == null || results.isEmpty()) {
            return false;
        }

        items = buildItems(results);
        if (!paginated) {
            totalCount = items.size();
        }
        return true;
    }

    /**
     * Null entries are skipped; every other definition becomes an item with a thumbnail URL, the
     * flags from selectOnAdd and highlightOnAdd, and its download record where one is looked up.
     */
    private ArrayList<MediaGridItem> buildItems(List<MediaDef> results) {
        if (results == null) {
            return null;
        }

        ArrayList<MediaGridItem> temp = new ArrayList<>();

        for(int i = 0; i < results.size(); i++) {

            if(results.get(i) == null) {
                continue;
            }

            MediaDef item = results.get(i);

            if(item == null) {
                continue;
            }

            // Selection source 2 is set on the definition whenever MediaGridUtils.containsId
            // reports this loader's category id.
            if(MediaGridUtils.containsId(categoryId)) {
                item.setSelectionSource(2);
            }

            String thumbUrl = resolveThumbnailUrl(item);
            MediaGridItem elem = new MediaGridItem(item, thumbUrl, fromFeed);

            if (selectOnAdd) {
                elem.setFlagged(true);
            }

            if (highlightOnAdd) {
                elem.setPinned(true);
            }

            // A download is looked up only when a download store exists, the media id is present
            // and isCpidSeven is false.
            if (!item.isCpidSeven() && item.getMediaId() != null && (CpGoProcess.getInstance().getDownloadManager().getDownloadStore() != null)) {
                elem.setDownload(CpGoProcess.getInstance().getDownloadManager().getDownload(item.getMediaId()));
            }

            if (useDefaultImage) {
                elem.setItemStatus(DownloadedMediaUtils.getItemStateByName(queryText));
            }

            if(debugLogging && verboseLogging) {
                AppLog.verbose(TAG, i + " item added: " + elem.getTitle());
            }

            temp.add(elem);
        }

        return temp;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        deliverResult(success);
    }

     /**
      * Offset 0 means a first page: success replaces the content with totals and navigation, and
      * failure reports lastError. For later pages success appends the items, and failure calls
      * onStart instead of reporting an error.
      */
     protected void deliverResult(Boolean success) {
        if (success != null && success == true) {

        	if (callback != null) {
	            if (offset == 0) {
	                callback.onDataLoaded(items, totalCount, filterLists, collections);
	            } else {
	            	callback.onItemsLoaded(items);
	            }
        	}	
        } else {
        	if (callback != null) {
	            if (offset == 0) {
	                callback.onError(lastError);
	            } else {
	                callback.onStart();
	            }
        	}
        }
     }

		/**
		 * Returns null rather than an empty list when there are no categories, so the pass counts
		 * as empty and storeResults reports failure.
		 */
		private List<MediaDef> toMediaDefs(List<Category> categories) {

			List<MediaDef> mediaDefs = null;

			if(categories != null && categories.size() > 0) {
				mediaDefs = new ArrayList<>();
				for(Category c : categories) {
					mediaDefs.add(c.getMediaDef());
				}
			}

			return mediaDefs;
		}
		
		/**
		 * A non-null label is a local file URI from offline loading and is used as is. Otherwise
		 * the card width is the screen width split by columns, less ten pixels per column. For
		 * example, 1080 px over 3 columns gives 330 wide, and 465 high for movies when posters and
		 * thumbnails are both on, else 186. columns must be non-zero. Posters are tried only for
		 * movies with posters enabled, and thumbnails are the fallback.
		 */
		private String resolveThumbnailUrl(MediaDef mediaDef) {
			
			if (mediaDef.label != null)
			{
				// Local
				return mediaDef.label;
			}
			
			boolean isMovie = mediaDef.isMovie();
			int cardWidth = ScreenUtils.getScreenWidth() / columns - (columns * 10);
			int cardHeight = 0;

	        if (isMovie && enablePosters && enableThumbnails) {
	            cardHeight = (int)((float)cardWidth * 1.4091F);
            } else  {
	        	cardHeight = (int)((float)cardWidth * 0.5655F);
	    	}
			
			String url = null;
			
	        if (isMovie && enablePosters)
	        {
				if (mediaDef.getPosters() != null) {
	                url = mediaDef.getPosters().getUrl(cardWidth, cardHeight);
	            }
	        }
	        
	        if (url == null) {
				url =  mediaDef.getThumbnails().getUrl(cardWidth, cardHeight);
	        }
	        
			return url;

		}

		private String resolveLocalImage(DownloadItem downloadItem) {


			String imagePath = downloadItem.getFolder() + "/.img" + "" + downloadItem.getPath();
			File imageFile = new File(imagePath);

			if(imageFile.exists()) {
				return "file://"+imageFile.getAbsolutePath();
			}
			return null;
		}



}
