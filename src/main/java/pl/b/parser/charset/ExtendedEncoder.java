/*
 * Encodes text one char at a time into single bytes through CharMapping; a char whose canonical
 * decomposition is a base plus one mark becomes two bytes, mark first.
 */
package pl.b.parser.charset;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.text.Normalizer;

public class ExtendedEncoder extends CharsetEncoder
{
	public ExtendedEncoder(ExtendedCharset cs)
	{
		super(cs, 2.0f, 2.0f);
	}

	@Override
	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
	{
		try
		{
			while (in.hasRemaining())
			{
				char ch = in.get();
				int intC = ch;

				String result = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);

				// A decomposed character is written as the diacritic byte followed by the base character.
				if(result.length() == 2)
				{
					if (out.remaining() < 2)
						throw new BufferOverflowException();
					out.put((byte)CharMapping.toByte(result.charAt(1)));
					out.put((byte)result.charAt(0));
				}
				else
				{
					out.put((byte)CharMapping.toByte(intC));
				}
			}
		}
		catch(BufferOverflowException e)
		{
			// Steps back over the char just read so it is encoded again once the caller has
			// drained the output.
			in.position(in.position() - 1);
			return CoderResult.OVERFLOW;
		}
		return CoderResult.UNDERFLOW;
	}
}
