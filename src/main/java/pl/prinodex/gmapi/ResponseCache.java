/*
 * Keeps response bodies in memory, gzip-compressed, under caller-chosen keys, with expiry taken
 * from the Cache-Control max-age header. A caller gets a CacheRequest from newRequest and hands it
 * to the JSON-RPC 2.0 client as a RawResponseInspector. inspect records the header, and store then
 * saves the body if max-age was positive. Readers check isFresh or remainingSeconds and fetch with
 * readCached. Expired entries are removed only by a background thread started on each newRequest,
 * so entries is a ConcurrentHashMap that this thread can iterate while others read and write.
 */
package pl.prinodex.gmapi;

import com.thetransactioncompany.jsonrpc2.client.RawResponse;
import com.thetransactioncompany.jsonrpc2.client.RawResponseInspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ResponseCache {

	private Map<String,CacheEntry> entries;
	private static ResponseCache instance;
	
	private ResponseCache() {
		entries = new ConcurrentHashMap<String, CacheEntry>();
	}
	
	public static ResponseCache getInstance() {
		if ( instance == null )
			instance = new ResponseCache();
		return instance;
	}
	
	public CacheRequest newRequest(String url, Map<String,Object> map) {
		// Each new request starts a short-lived thread that sweeps expired entries. The sweep runs
		// asynchronously, so a stale entry may still be present when this returns.
		evictExpired();
		
		return new CacheRequest(url,map);
	}
	
	private void evictExpired() {
		try {
			new Thread( new Runnable(){

				@Override
				public void run() {
					
					List<String> purge = new ArrayList<String>();
					
					if ( entries != null ) {
						Iterator< Entry<String, CacheEntry> > iterator = entries.entrySet().iterator();
						while ( iterator.hasNext() ) {
							Map.Entry<String, CacheEntry> entry = (Entry<String, CacheEntry>) iterator.next();
							// Times are whole seconds since the epoch. An entry is purged once the
							// current second exceeds expiresAt.
							if ( (entry.getValue() != null) && (System.currentTimeMillis()/1000) > entry.getValue().expiresAt) {
								purge.add( entry.getKey() );
							}
								
						}
						
						for (String p : purge)
							entries.remove(p);
					}		
				}} ).start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int remainingSeconds(String key) {
		if ( entries != null && entries.containsKey(key) )
			return (int) (entries.get(key).expiresAt - System.currentTimeMillis()/1000);
		return -1;
	}
	
	public boolean isFresh(String key) {
		if ( entries != null && entries.containsKey(key) ) {
			CacheEntry entry = entries.get(key);
			
			return (System.currentTimeMillis()/1000) < entry.expiresAt;
		}
		
		return false;
	}
	
	public String readCached(String key) {
		// The null key check matters because ConcurrentHashMap.get throws on a null key. Expiry is
		// not checked here, so call isFresh first to avoid serving a stale body.
		if ( entries != null && (key != null) && (entries.get(key) != null) ) {
			
			return ResponseCache.decompress(entries.get(key).data);
			
		}
		
		return null;
	}
	
	private int parseMaxAge(String expr) {
		
		// Example: "max-age=60" gives 60. "no-cache" has no = and gives -1. "max-age=60, private"
		// leaves "60, private", which fails to parse and also gives -1.
		String[] parts = expr.split("=");
		if ( parts.length > 1 && parts[1] != null ) {
			try {
				return Integer.valueOf( parts[1] );
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return -1;
	}
	
	public class CacheRequest implements RawResponseInspector {
		/**
		 * request key
		 */
		private String key;
		/**
		 * map encoded as string
		 */
		private String requestKey;
		private RawResponse response;
		private int maxAge = -1;
		private String url;
		public String body;
		
		CacheRequest(String url, Map<String,Object> map) {
			// The map must be non-null. Its string form is kept on the entry, while the entry's
			// map key is the one later passed to store.
			this.requestKey = map.toString();
			this.url = url;
		}
		
		@Override
		public void inspect(RawResponse response) {
			this.response = response;

			if ( response.getHeaderField("Cache-Control") != null )
				maxAge = parseMaxAge(response.getHeaderField("Cache-Control"));
		}
		
		public boolean hasMaxAge() {
			return maxAge != -1;
		}
		
		/**
		 * Stores the given body under the given key when the response allowed caching.
		 */
		public void store(String body, String key) {
			this.body = body;
			this.key = key;
			saveIfCacheable();
		}
		
		private void saveIfCacheable() {
			// Without a Cache-Control header maxAge stays -1, and max-age=0 also fails this test,
			// so neither is cached. body is cleared only after a successful save.
			if ( maxAge > 0 && body != null ) {
				entries.put(key, new CacheEntry( requestKey, maxAge, ResponseCache.compress(body) ) );
				body = null;
			}
		}
		
		public RawResponse getResponse() {
			return response;
		}
	}
	
	class CacheEntry {
		private String key;
		private int expiresAt;
		private byte[] data;
		
		CacheEntry( String key, int maxAge, byte[] data ) {
			this.key = key;
			// Example: at second 1000000 with max-age 60, expiresAt is 1000060.
			this.expiresAt = (int) (System.currentTimeMillis() / 1000) + maxAge;
			this.data = data;
		}
	}
	
	public static byte[] compress(String string) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream( string.length() );
            GZIPOutputStream zipStream = new GZIPOutputStream(byteStream);
            zipStream.write(string.getBytes());
            // Closing the gzip stream before toByteArray writes its trailer; reading the bytes
            // earlier would give incomplete data. Returns null if compression fails.
            zipStream.close();

            byte[] compressedBytes = byteStream.toByteArray();
            byteStream.close();
            return compressedBytes;
        } catch (Exception e) {
        	e.printStackTrace();
        }
       return null; 
    }
	
	public static String decompress(byte[] compressed) {
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(compressed);

            // Returns null if the bytes are not valid gzip or reading fails. The output is decoded
            // as UTF-8.
            GZIPInputStream gunzip = new GZIPInputStream(byteIn, 32);
            int bufSize = 32;
            int bytesRead = 0;
            // collect all bytes first so multi-byte characters are not split between chunks
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[bufSize];
            while ((bytesRead = gunzip.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            
            gunzip.close();
            byteIn.close();
            return new String(out.toByteArray(), "utf-8");
        } catch (Exception e) {
    
        	e.printStackTrace();
        }   
        return null;
    }
}
