/*
 * Fetches channel lists and programme data through NavigationApi on new background threads and
 * reports most results from that worker thread; only a cache hit in loadMediaDefs answers on the
 * calling thread. The last channel list is kept with an index by media id for the deprecated next
 * and previous lookups, and loadChannels keeps grouped programme maps per channel id for
 * getCachedChannels. Title fields follow a rotate and commit scheme, and the static and sorting
 * helpers reshape ChannelItem lists.
 */
package pl.prinodex.cpgo.Common;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.AppConstants.ViewMode;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class MediaListLoader2 {

	public static final int MAX_RETRIES = 2;
	
	public interface MediaListCallback {
		public void onLoaded(List<MediaDef> mediaDefs, List<Filter> filters, boolean fromCache);
		public void onEmpty();
		public void onFailure();
	}
	
	public interface ChannelItemsCallback {
		public void onLoaded(HashMap<String, List<ChannelItem>> channelItems);
		public void onEmpty();
		public void onError(RpcException error);
		public void onFailure();
	}
	
	private String title;
	private List<MediaDef> mediaDefs;
	private List<Filter> filters;
	
	private ViewMode contentType;
	
	/**
	 * Maps media id to its position in mediaDefs; rebuilt only when a load returns a non-empty
	 * list.
	 */
	private HashMap<String,Integer> indexById = new HashMap<String,Integer>();

	/**
	 * elapsedRealtime in milliseconds at the start of the last background load; zero makes the
	 * next load go to the network.
	 */
	long lastLoadTime = 0;

	public MediaListLoader2(ViewMode contentType) {
		this.contentType = contentType;
	}

	@Deprecated
	public void loadMediaDefs(final List<Filter> filters, final MediaListCallback callback) {
		loadMediaDefs(filters, callback, 0, 200);
	}

	@Deprecated
	public void loadMediaDefs(final List<Filter> filters, final MediaListCallback callback, final int offset, final int limit) {

		// Reuse needs the very same filters list object (reference equality), not equal contents,
		// plus a stored list; lastLoadTime is stamped when the worker starts, not when it
		// finishes.
		long diff = SystemClock.elapsedRealtime() - lastLoadTime;

		// reuse the last result for five minutes when the filters are unchanged
		if(diff < 300000L && mediaDefs != null && filters == this.filters) {
			callback.onLoaded(mediaDefs, this.filters, true);
		} else  {
			new Thread(new Runnable() {
				@Override
				public void run() {
					lastLoadTime = SystemClock.elapsedRealtime();

					CategoryContent data = null; 
					// Up to MAX_RETRIES attempts; an RpcException is only printed and counts as a
					// miss, and a random delay follows each miss, including the last.
					for(int i=0; i<MAX_RETRIES; i++) {
						try {
							data = NavigationApi.getInstance().getChannels(contentType, filters, null, offset, limit);
						} catch (RpcException e) {
							e.printStackTrace();
						}

						if(data != null && data.getResults() != null) {
							break;
						} else {
							try {
								Thread.sleep(AppUtils.randomDelayMillis());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// A response with null results after all attempts still replaces the stored
					// list and filters, and is reported through onEmpty, not onFailure.
					if(data != null) {
						MediaListLoader2.this.mediaDefs = data.getResults();
						MediaListLoader2.this.filters = filters;
						if(MediaListLoader2.this.mediaDefs != null && MediaListLoader2.this.mediaDefs.size() > 0) {
							indexById.clear();
							String[] ids = new String[mediaDefs.size()];
							for(int i=0; i<mediaDefs.size(); i++) {
								indexById.put(mediaDefs.get(i).getMediaId(), Integer.valueOf(i));
								ids[i] = mediaDefs.get(i).getMediaId();
							}
							callback.onLoaded(mediaDefs, MediaListLoader2.this.filters, false);
						} else {
							callback.onEmpty();
						}
					} else {
						callback.onFailure(); 
					}
				}
			}).start();
		}
	}

	public void loadChannelItems(final String[] channelIds, final ChannelItemsCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Any view mode other than LIVE and TV matches no case, so no callback is invoked.
				switch(contentType) {
				case LIVE:
					if(channelIds != null && channelIds.length > 0) {
						// The programme window runs from server time to DateUtils.addToDate(now,
						// 6, 5), both formatted with a literal Z; only one attempt is made.
						Date now = DateUtils.getServerTime();
						Date to = DateUtils.addToDate(now, 6, 5);
						String dateFrom = DateUtils.formatDateSafe(now, "yyyy-MM-dd'T'HH:mm:ss'Z'");
						String dateTo = DateUtils.formatDateSafe(to, "yyyy-MM-dd'T'HH:mm:ss'Z'");
				
						HashMap<String, List<ChannelItem>> data = null;
						try {
							data = NavigationApi.getInstance().getChannelsProgram(channelIds, dateFrom, dateTo);
						} catch(RpcException re) {
							re.printStackTrace();
							// An RPC error is reported through onError only.
							callback.onError(re);
							return;
						}

						if(data != null) {
							if(data.size() > 0) {
								callback.onLoaded(data);
							} else {
								callback.onEmpty();
							}
						} else {
							callback.onFailure();
						}
					} else {
						callback.onEmpty();
						return;
					}
					break;
				// TV asks for the current programme of each channel; any Throwable is caught, an
				// RpcException goes to onError and anything else to onFailure.
				case TV:
					try {
						if(channelIds != null && channelIds.length > 0) {
							HashMap<String, List<ChannelItem>> data = NavigationApi.getInstance().getChannelsCurrentProgram(channelIds, 0, 2);
							if(data != null) {
								if(data.size() > 0) {
									callback.onLoaded(data);
								} else {
									callback.onEmpty();
								}
							} else {
								callback.onFailure();
							}
						} else {
							callback.onEmpty();
							return;
						}
					} catch(Throwable tr) {
						tr.printStackTrace();
						if(tr instanceof RpcException) {
							callback.onError((RpcException)tr);
						} else {
							callback.onFailure();
						}
					}
					break;
				}
			}
		}).start();
	} 


	private String previousTitle = ""; 
	
	/**
	 * Per channel id, the groupByChannel result for that channel's programme, filled by
	 * loadChannels.
	 */
	HashMap<String,HashMap<String, List<ChannelItem>>> channelsByDate = new HashMap<String, HashMap<String, List<ChannelItem>>>();
	
	public HashMap<String, List<ChannelItem>> getCachedChannels(String channelId) {
		if(channelsByDate.containsKey(channelId)) {
			return channelsByDate.get(channelId);
		}
		return null;
	}

	public void loadChannels(final String channelId, final ChannelItemsCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
					Date now = DateUtils.getServerTime();
					Date to = DateUtils.addToDate(now, 6, 6);
					String dateFrom = DateUtils.formatDateSafe(now, "yyyy-MM-dd'T'HH:mm:ss'Z'");
					String dateTo = DateUtils.formatDateSafe(to, "yyyy-MM-dd'T'HH:mm:ss'Z'");
			
					HashMap<String, List<ChannelItem>> data = null;
					// Up to MAX_RETRIES attempts with a 2000 ms pause only between them; an
					// RpcException on the last attempt goes to onError and ends the worker,
					// earlier ones lead to a retry.
					for(int i=0; i<MAX_RETRIES; i++) {
						try {
							data = NavigationApi.getInstance().getChannelsProgram(new String[] { channelId }, dateFrom, dateTo);
						} catch(RpcException re) {
							re.printStackTrace();
							if(i == MAX_RETRIES-1) {
								callback.onError(re);
								return;
							}
						}

						if(data != null) {
							break;
						} else {
							if(i < MAX_RETRIES-1) {
								AppUtils.sleepQuietly(2000);
							}
						}
					}

					if(data != null) {
						if(data.size() > 0) {
							// Only the list under channelId is used; if the response lacks that
							// key the grouped map is empty but is still stored and passed to
							// onLoaded.
							HashMap<String, List<ChannelItem>> dated = groupByChannel(data.get(channelId));
							channelsByDate.put(channelId, dated);
							callback.onLoaded(dated);	
							
						} else {
							callback.onEmpty();
						}
					} else {
						callback.onFailure();
					}
			}
		}).start();
	}

	
	/**
	 * Groups items by their logo value, keyed in first-seen order of distinct values. Keys are
	 * distinct by exact match while filterByChannel ignores case, so logos "A" and "a" give two
	 * keys that each hold both items.
	 */
	public static HashMap<String, List<ChannelItem>> groupByChannel(List<ChannelItem> channelItems) {
		HashMap<String, List<ChannelItem>> result = new HashMap<String, List<ChannelItem>>();
		List<String> channels = distinctChannelNames(channelItems);
		for(String str: channels) {
			result.put(str, filterByChannel(str, channelItems));
		}
		return result;
	}

	public static List<ChannelItem> filterByChannel(String channelId, List<ChannelItem> channelItems) {
		List<ChannelItem> result = new ArrayList<ChannelItem>();
		for(ChannelItem ch: channelItems) {
			if(channelId.equalsIgnoreCase(ch.logo)) {
				result.add(ch);
			}
		}
		return result;
	}

	public static List<String> distinctChannelNames(List<ChannelItem> channelItems) {
		List<String> result = new ArrayList<String>();
		if(channelItems != null && channelItems.size() > 0) {
			for(ChannelItem item: channelItems) {
				if( ! result.contains(item.logo)) {
					result.add(item.logo);
				}
			}
		}
		return result;
	}

	@Deprecated
	public String getNextMediaId(String mediaId) {
		if(indexById.containsKey(mediaId)) {
			int idx = indexById.get(mediaId);
			idx++;
			// The bound is the number of distinct ids in the index. Example: index 2 of three
			// entries becomes 3, not below 3, so null.
			if(idx < indexById.size()) {
				return mediaDefs.get(idx).getMediaId();
			} else {
				// reached end of the list
				return null;
			}
		}
		return null;
	}

	@Deprecated
	public String getPreviousMediaId(String mediaId) {
		if(indexById.containsKey(mediaId)) {
			int idx = indexById.get(mediaId);
			// Example: index 0 becomes -1, so null.
			idx--;
			if(idx >= 0) {
				return mediaDefs.get(idx).getMediaId();
			} else {
				// reached start of the list
				return null;
			}
		}
		return null;
	}

	@Deprecated 
	public MediaDef getMediaDef(String mediaId) {
		if(indexById.containsKey(mediaId)) {
			int idx = indexById.get(mediaId);
			return mediaDefs.get(idx);
		}
		return null;
	}
 
	@Deprecated
	public List<MediaDef> getMediaDefs() {
		if(this.mediaDefs != null) {
			return this.mediaDefs;
		} else {
			return null;
		}
	}

	public String getTitle2() {
		return title;
	}

	
	/**
	 * Moves the pending title into title and keeps the new one as pending. Example: with pending
	 * "A", rotateTitle("B") leaves title "A" and pending "B"; commitTitle then sets pending back
	 * to "A".
	 */
	public void rotateTitle(String newTitle) {
		title = previousTitle;
		previousTitle = newTitle;
	}

	public void commitTitle() {
		previousTitle = title;
	}


	public String getPreviousTitle() {
		return previousTitle;
	}

	public void resetLoadTime() {
		lastLoadTime = 0;
	}
	

	/**
	 * Searches the list from AppContext's channel cache for the pending title, ignoring case; 0
	 * comes back both for a match at the first position and when nothing matches or the lookup
	 * throws.
	 */
	public int findTitleIndex() {
		try {
			String targetTitle = getPreviousTitle();
			List<MediaDef> list = AppContext.getInstance().getChannelCache().getMediaDefs();
			int i = 0;
			for(MediaDef md: list) {
				if(targetTitle.equalsIgnoreCase(md.getTitle())) {
					return i;
				}
				i++;
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	public List<String> sortedDates(HashMap<String, List<ChannelItem>> channels) {
		return sortedDatesFiltered(channels, true);
	}
	
	/**
	 * Maps each item's url value to its channel name, so a later item with the same url overwrites
	 * the earlier name; with includeAll false only urls parsed as yyyy-MM-dd and not before today
	 * are kept.
	 */
	public List<String> sortedDatesFiltered(HashMap<String, List<ChannelItem>> channels, boolean includeAll) {
		List<String> result = new ArrayList<String>();
		if(channels != null) {
			HashMap<String, String> dates = new HashMap<String, String>();

			for (Map.Entry<String, List<ChannelItem>> entry : channels.entrySet()) { 
			    String channelName = entry.getKey();
			    List<ChannelItem> items = entry.getValue();
			    for(ChannelItem item: items) {
			    	if(includeAll) {
			    		dates.put(item.url, channelName);
			    	} else {
				    	Date date = DateUtils.parseDate(item.url, "yyyy-MM-dd");
				    	if(DateUtils.isNotBeforeToday(date)) {
				    		dates.put(item.url, channelName);
				    	}
			    	}
			    }
			}
			
			Comparator<? super String> cmp = new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return compareKeys(lhs, rhs);
				}
				
				public int compareKeys(String key1, String key2) {
				    return key1.compareTo(key2);
				}

			};
			
			// The TreeMap orders keys by plain String order, and the result holds the channel
			// names, not the keys, in that order. Example: keys "b" to X and "a" to Y give [Y, X].
			Map<String, String> map = new TreeMap<String, String>(cmp);
			map.putAll(dates);
			for(Map.Entry<String, String> entr: map.entrySet()) {
				result.add(entr.getValue());
			}
		}
		return result;
	}


	/**
	 * Keeps items whose startDate is later than after (epoch milliseconds) plus the item just
	 * before the first such one. Example: starts at 10:00, 11:00 and 12:00 with after at 10:30
	 * give all three, since 10:00 precedes the first match. The pattern's Z is a literal, so times
	 * parse in the device's default zone; a parse error ends the loop and returns what was
	 * gathered.
	 */
	public List<ChannelItem> filterAfter(long after, List<ChannelItem> items) {
		List<ChannelItem>  result = new ArrayList<ChannelItem>();
		try {
			SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			if(items == null) return result;
			for(int i=0; i<items.size(); i++) {
				ChannelItem item = items.get(i);
				Date startDate = sdf.parse(item.startDate);
				if(startDate.getTime() > after) {
					if(result.isEmpty()) {
						if(i-1 >= 0) {
							result.add(items.get(i-1));
						}
					}
					result.add(item);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return result;
	}


	private MediaDef selectedMedia; 
	public MediaDef getSelectedMedia() {
		return selectedMedia;
	}
	public void setSelectedMedia(MediaDef selectedMedia) {
		this.selectedMedia = selectedMedia;
	}
}
