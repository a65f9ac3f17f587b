package pl.b.parser;

/**
 * Thrown when the data given to a parser does not have the expected structure.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParserException(String message)
	{
		super(message);
	}

	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
