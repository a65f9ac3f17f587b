package pl.b.parser;

import java.util.Hashtable;
import java.util.TreeMap;

/**
 * This class defines structure of list of entries. Entries are stored in both orders: sequential (by order
 * of appearance) and associative (key-value).
 */
public class ParseResult
{
	public String key = "";
	
	public String type = "";
	
	public String title = "";
	
	public String author = "";
	
	public String year = "";
	
	public String note = "";
	
	public boolean strictMode = true;

	public int errorCount = 0;

	public boolean debug = false;
	
	public Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
	
	public Hashtable<String, NativeSettings> macros = new Hashtable<String, NativeSettings>();
	
	/**
	 * Keyed by order of appearance. Iterating in ascending index order is what makes
	 * removeDuplicateKeys keep the first occurrence of a key.
	 */
	public TreeMap<Integer, IndexedEntry> entriesByIndex = new TreeMap<Integer, IndexedEntry>();

	public String nonFatalErrorHeader = "List of non fatal errors produced during parsing:\n\n";

	protected ParseResult()
	{
	}
	
	public String[] toStringArray()
	{
		return new StringArrayConverter().convert(this);
	}
	
	public byte[] toByteArray()
	{
		return new ByteArrayConverter().convert(this);
	}
	
	/**
	 * Rebuilds the key-value map from the sequential entries, keeping the first entry for each key.
	 */
	protected void removeDuplicateKeys()
	{
		Hashtable<String, Entry> entriesWithUniqueKeys = new Hashtable<String, Entry>();
		
		for(IndexedEntry entry : entriesByIndex.values())
		{
			// Indexed items without an entry are skipped.
			if(entry.entry != null)
			{
				String entryKey = entry.entry.key;
				// A later entry with the same key is skipped. A null key throws
				// NullPointerException, because Hashtable rejects null keys.
				if(!entriesWithUniqueKeys.containsKey(entryKey))
				{
					entriesWithUniqueKeys.put(entryKey, entry.entry);
				}
			}
		}
		// Replaces the whole map. Later duplicates leave the key-value view but stay in
		// entriesByIndex.
		entries = entriesWithUniqueKeys;
	}
}
