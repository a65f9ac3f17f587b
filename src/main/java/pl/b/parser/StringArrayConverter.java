package pl.b.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a ParseResult to lines of text: one "key = value" line per entry, in order of
 * appearance.
 */
public class StringArrayConverter
{
	public String[] convert(ParseResult result)
	{
		List<String> lines = new ArrayList<String>();

		for(IndexedEntry indexed : result.entriesByIndex.values())
		{
			// Items without an entry have no line, as in removeDuplicateKeys.
			if(indexed.entry != null)
			{
				lines.add(indexed.entry.key + " = " + indexed.entry.value);
			}
		}
		return lines.toArray(new String[lines.size()]);
	}
}
