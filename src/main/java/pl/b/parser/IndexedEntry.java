package pl.b.parser;

/**
 * An item of the sequential view of a ParseResult. The entry is null for items that carry no
 * key-value pair.
 */
public class IndexedEntry
{
	public Entry entry;

	public IndexedEntry(Entry entry)
	{
		this.entry = entry;
	}
}
