package pl.b.parser;

import java.nio.charset.Charset;

/**
 * Converts a ParseResult to UTF-8 text: the lines of StringArrayConverter, each ended by a line
 * feed.
 */
public class ByteArrayConverter
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public byte[] convert(ParseResult result)
	{
		StringBuilder text = new StringBuilder();

		for(String line : new StringArrayConverter().convert(result))
		{
			text.append(line).append('\n');
		}
		return text.toString().getBytes(UTF8);
	}
}
