/*
 * Caches payment products in three forms: a map from MDProduct to a soft-referenced Product aged
 * in seconds since boot, the products and packets lists aged by wall-clock milliseconds, and a
 * single product set by callers. Getters answer their PaymentCallback at once while data is within
 * EXPIRY_SECONDS (600) and otherwise go to PaymentService. getInstance creates the shared instance
 * and evicts expired map entries on each call.
 */
package pl.prinodex.cpgo.Common;

import android.os.SystemClock;

import java.lang.ref.SoftReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Session.Management.PaymentService.PaymentCallback;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

public class ProductCache {
	public static final String TAG = "ProductCache";
	public static final boolean DEBUG = false;

    static ProductCache instance;
	Map<MDProduct,SoftReference<Product>> cache = new LinkedHashMap<MDProduct,SoftReference<Product>>();
	
	private List<Product> products;
	private List<Product> packets;
	private Product product; 

	private long productsTime = 0;
	private long packetsTime = 0;

	/**
	 * Set false by the list setters and back to true only by reset; elapsed time alone does not
	 * change them.
	 */
	private boolean productsExpired = true;
	private boolean packetsExpired = true;
	
	public static final int EXPIRY_SECONDS = 10 * 60;
	private boolean loading = false;
	
	public static ProductCache getInstance() {
		if(instance == null) {
			instance = new ProductCache();
		}
		
		instance.evictExpired();
		return instance;
	}

	/**
	 * Eviction runs first so the map is trimmed before the new entry is stamped.
	 */
	public void cache(MDProduct mdProduct, Product product) {
		evictExpired();    
		product.setTimeStamp(SystemClock.elapsedRealtime() / 1000L);
		cache.put(mdProduct, new SoftReference<Product>(product));
	}
	
	public void setProducts(List<Product> prods) {
		products = prods;
		productsTime = System.currentTimeMillis();
		productsExpired = false;
	}
	
	public void setPackets(List<Product> pkts) {
		packets = pkts;
		packetsTime = System.currentTimeMillis();
		packetsExpired = false;
	}
	
	public void setProduct(Product product) { 
		this.product = product;
	}
	
	/**
	 * Fresh means within 600 seconds of setProducts and a non-null list; pos must index the list,
	 * as get is called without a bounds check.
	 */
	public void getProductAt(final int pos, final PaymentCallback cb) {
		boolean useCache = true;

		long now = System.currentTimeMillis();
		long diff = (now - productsTime) / 1000;
		
		if(diff > EXPIRY_SECONDS) {
			useCache = false;
		} else {
			if(products == null) {
				useCache = false;
			}
		}

		if(useCache) {
			cb.onResult(products.get(pos), false);
		} else {
			// Clearing products makes fetchProducts skip its own cache and call PaymentService.
			products = null;

			fetchProducts(null, new PaymentCallback() {

				@Override
				public void onResult(Object result, boolean hasMore) {
					List<Product> list = (List<Product>) result;
					// Removes in place every entry whose subtype is not "packet"; i-- revisits the
					// index that the next element shifted into.
					for(int i=0; i<list.size(); i++) {
						if( ! list.get(i).getSubType().equals("packet")) {
							list.remove(i);
							i--;
						}
					}
					
					// When no packet remains the error callback is called with code 201.
					if(list.size() > 0) {
						setProducts(list);
						cb.onResult(list.get(pos), hasMore);
					} else {
						cb.onError(null, 201, hasMore);
					}
					
				}
				
				@Override
				public void onError(RpcException ex, int code, boolean hasMore) {
					cb.onError(ex, code, hasMore);
				}
			});
		}
	}
	
	public void getPacketAt(final int pos, final PaymentCallback cb) {
		boolean useCache = true;

		long now = System.currentTimeMillis();
		long diff = (now - packetsTime) / 1000;
		
		if(diff > EXPIRY_SECONDS) {
			useCache = false;
		} else {
			if(packets == null) {
				useCache = false;
			}
		}

		if(useCache) {
			cb.onResult(packets.get(pos), false);
		} else {
			packets = null;

			// fetchProducts answers from the products list whenever that list is fresh, whatever
			// subType is passed, and that list is then stored as packets.
			fetchProducts("packet", new PaymentCallback() {
				
				@Override
				public void onResult(Object result, boolean hasMore) {
					List<Product> list = (List<Product>) result;
					setPackets(list);
					cb.onResult(list.get(pos), hasMore);
				}
				
				@Override
				public void onError(RpcException ex, int code, boolean hasMore) {
					cb.onError(ex, code, hasMore);
				}
			});
		}
	}
	
	public void getProduct(final PaymentCallback cb) {
		if(product != null) {
			cb.onResult(product, false);
		} else {
			// Same code 201 with a null exception as getProductAt sends for an empty packet list.
			cb.onError(null, 201, false);
		}
	}
	
	/**
	 * Does not store what PaymentService returns; the calling getter does that through setProducts
	 * or setPackets.
	 */
	public void fetchProducts(String subType, final PaymentCallback cb) {
		boolean useCache = true;

		long now = System.currentTimeMillis();
		long diff = (now - productsTime) / 1000;
		
		if(diff > EXPIRY_SECONDS) {
			useCache = false;
		} else {
			if(products == null) {
				useCache = false;
			}
		}

		if(useCache) {
			cb.onResult(products, false);
		} else {
			products = null;
			PaymentService.getInstance().fetchProductsForCategory(subType, cb);
		}
	}

	/**
	 * A miss or a collected referent goes to PaymentService.fetchProduct; the result is not put
	 * into the map here, which needs a call to cache.
	 */
	public void getProduct(MDProduct mdProduct, PaymentCallback cb) {
		Product product = null;
		if(cache.containsKey(mdProduct)) {
			product = cache.get(mdProduct).get();
			if(product != null) {
				cb.onResult(product, false);
				return;
			}
		}
		
		PaymentService.getInstance().fetchProduct(mdProduct, cb);
	}

	public void evictExpired() {
		Iterator<Map.Entry<MDProduct, SoftReference<Product>>> it = cache.entrySet().iterator();
		try {
			while (it.hasNext()) {
			   Map.Entry<MDProduct, SoftReference<Product>> pair = it.next();
			   SoftReference<Product> ref = pair.getValue();
			   if(ref.get() != null) {
				   // Entries older than 600 seconds since boot, or whose referent was collected,
				   // are dropped; only ConcurrentModificationException is caught, and it ends the
				   // pass.
				   if(SystemClock.elapsedRealtime()/1000L - ref.get().getTimeStamp() > EXPIRY_SECONDS) {
					   it.remove();
				   } else {
					   AppLog.verbose(TAG, "leave me in cache: " + ref.get().getId());
				   }
			   } else {
				   it.remove();
			   }
			}
		}
		catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	} 

	/**
	 * Unlike reset, clear also drops the single product and the MDProduct map but leaves the
	 * expired flags as they are.
	 */
	public void clear() {
		productsTime = 0;
		products = null;
		packetsTime = 0;
		packets = null;
		product = null;
		cache = null;
		cache = new LinkedHashMap<MDProduct, SoftReference<Product>>();
	}
	
	public void reset() {
		productsTime = 0;
		products = null;
		packetsTime = 0;
		packets = null;
		productsExpired = true;
		packetsExpired = true;  
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isProductsExpired() {
		return productsExpired;
	}

	public boolean isPacketsExpired() {
		return packetsExpired;
	}
}
