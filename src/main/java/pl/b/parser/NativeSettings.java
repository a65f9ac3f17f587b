package pl.b.parser;

/**
 * The value of a macro defined in the parsed data, kept in ParseResult.macros under the macro's
 * name.
 */
public class NativeSettings
{
	public String value = "";

	public NativeSettings(String value)
	{
		this.value = value;
	}
}
