package pl.b.parser.charset;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.text.Normalizer;

public class ExtendedDecoder extends CharsetDecoder
{
	public ExtendedDecoder(ExtendedCharset cs)
	{
		// One char per byte on average and at most.
		super(cs, 1.0f, 1.0f);
	}

	@Override
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
	{
		int start = in.position();
		try
		{
			while (in.hasRemaining())
			{
				start = in.position();
				int b = in.get() & 0xFF;

				// Diacritic bytes precede the base character they modify.
				if ((b >= 0xc1 && b <= 0xc8) 
						|| (b >= 0xca && b <= 0xcb)
						|| (b >= 0xcd && b <= 0xcf))
				{
					// A diacritic waits for its base character; at the end of the input the
					// caller's malformed-input action decides what becomes of it.
					if (!in.hasRemaining())
					{
						in.position(start);
						return CoderResult.UNDERFLOW;
					}
					// The next byte is read as the base character without mapping, and the mark
					// goes after it, in Unicode order.
					String result = String.format("%s%s", (char)in.get(), (char)CharMapping.toUnicode(b));

					// Double acute, ogonek and caron (0xcd-0xcf) stay decomposed through NFD. The
					// other marks are composed through NFC.
					if(b >= 0xcd && b <= 0xcf)
					{
						out.put(Normalizer.normalize(result, Normalizer.Form.NFD));
					}
					else if(result.contains("c"))
					{
						out.put("@c#");
					}
					else if(result.contains("C"))
					{
						out.put("@C#");
					}
					else
					{
						out.put(Normalizer.normalize(result, Normalizer.Form.NFC));
					}
				}
				else
				{
					out.put((char)CharMapping.toUnicode(b));
				}
			}
		}
		catch(BufferOverflowException e)
		{
			// Puts back the bytes of the character that did not fit, so that they are decoded
			// again once the caller has made room.
			in.position(start);
			return CoderResult.OVERFLOW;
		}
		return CoderResult.UNDERFLOW;
	}
}
