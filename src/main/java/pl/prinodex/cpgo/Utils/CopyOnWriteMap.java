/*
 * Wraps a HashMap so that every write copies the current map, changes the copy and then swaps it
 * into a volatile field while holding the object's lock. Reads use whatever map the field holds at
 * that moment, without locking. As a result, a reader never sees a half-finished write and writers
 * run one at a time. The cost is that each put, remove or putAll copies every entry.
 */
package pl.prinodex.cpgo.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteMap<K, V> implements Cloneable, Map<K, V> {

	/**
	 * Writes replace this reference rather than changing the map it points to; volatile makes the
	 * new reference visible to reading threads as soon as it is stored.
	 */
	private volatile Map<K,V> map;

  
    public CopyOnWriteMap() {
		 map = new HashMap<K, V>();
	}
    
    public CopyOnWriteMap(int capacity) {
		 map = new HashMap<K, V>(capacity);
	}
    
    public CopyOnWriteMap(Map<K,V> copyMap) {
		 map = new HashMap<K, V>(copyMap);
	}

    public V put(K key, V value){
    	synchronized (this) {  
		    // A reader that already fetched the old map keeps a consistent view of it; with n
		    // entries, each put costs an O(n) copy.
		    Map<K,V> newMap = new HashMap<K,V>(map);
		    V val = newMap.put(key, value);
		    map = newMap;
		    return val;
    	}
    }
    public V remove(Object key){
    	synchronized (this) {  
		    Map<K,V> newMap = new HashMap<K,V>(map);
		    V val = newMap.remove(key);
		    map = newMap;
		    return val;
    	}
	}

    public void putAll(Map<? extends K, ? extends V> newData) {
    	synchronized (this) {
	    	Map<K,V> newMap = new HashMap<K,V>(map);
		    newMap.putAll(newData);
		    map = newMap;
    	}
    }
    
    public void clear() {
    	synchronized (this) {
	    	// No copy is needed here, because the new map starts empty anyway.
	    	map = new HashMap<K,V>();
    	}
    }

// Methods that don't modify the underlying map are simply delegated.

    public int size()                               { return map.size();                                    }
    public boolean isEmpty()                        { return map.isEmpty();                                 }
    public boolean containsKey(Object key)          { return map.containsKey(key);                          }
    public boolean containsValue(Object value)      { return map.containsValue(value);                      }
    public V get(Object key)                        { return map.get(key);                                  }
    /**
     * The views belong to the map current at call time, so after a later write they still show the
     * older entries.
     */
    public Set<K> keySet()                          { return map.keySet();                                  }
    public Collection<V> values()                   { return map.values();                                  }
    public Set<Entry<K,V>> entrySet()               { return map.entrySet();                                }

    /**
     * The shallow clone shares the inner map with this object, but put, remove, putAll and clear
     * on either object swap in a new map instead of changing the shared one.
     */
    public Object clone() {
		try {
		    @SuppressWarnings("unchecked")
		    CopyOnWriteMap<K,V> clone = (CopyOnWriteMap<K,V>) super.clone();
		    return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
    }
}
