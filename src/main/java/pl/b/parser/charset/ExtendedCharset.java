/*
 * Defines a charset whose every newDecoder and newEncoder call returns a fresh ExtendedDecoder or
 * ExtendedEncoder.
 */
package pl.b.parser.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.List;

public class ExtendedCharset extends Charset
{
	private static final List SUBSET = Arrays.asList("US-ASCII");
	
	public ExtendedCharset(String canonical, String[] aliases)
	{
		super(canonical, aliases);
	}

	@Override
	public boolean contains(Charset charset)
	{
		// Only US-ASCII, matched by canonical name, counts as a subset; any other charset, this
		// one included, gives false.
		return SUBSET.contains(charset.name());
	}

	@Override
	public CharsetDecoder newDecoder()
	{
		return new ExtendedDecoder(this);
	}

	@Override
	public CharsetEncoder newEncoder()
	{
		 return new ExtendedEncoder(this);
	}
}
