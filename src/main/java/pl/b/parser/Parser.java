/*
 * Declares parsing a named input stream into a ParseResult and converting a result into another
 * object.
 */
package pl.b.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface providing image parsing functionalities.
 *
 */
public interface Parser
{
	public ParseResult parse(String filename, InputStream stream) throws IOException, ParserException;
	
	public Object convert(ParseResult img);
}
