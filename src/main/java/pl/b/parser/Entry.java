package pl.b.parser;

/**
 * A single key-value entry of a ParseResult.
 */
public class Entry
{
	public String key = "";

	public String value = "";

	public Entry(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
