package pl.b.parser.charset;

import java.util.HashMap;

/**
 * Maps Unicode code points to single-byte codes and back. Unmapped values are passed through unchanged.
 */
public class CharMapping
{
	/**
	 * addMapping fills both maps together, so each direction is the inverse of the other while
	 * codes stay unique.
	 */
	private static HashMap<Integer, Integer> unicodeToByte = new HashMap<Integer, Integer>();

	private static HashMap<Integer, Integer> byteToUnicode = new HashMap<Integer, Integer>();

	/**
	 * A repeated code overwrites the earlier mapping in one map only, and the two directions then
	 * disagree.
	 */
	public static void addMapping(int unicode, int toByte)
	{
		unicodeToByte.put(unicode, toByte);
		byteToUnicode.put(toByte, unicode);
	}

	public static int toByte(int unicode)
	{
		// Unmapped code points come back unchanged. For example, toByte(65) returns 65.
		if(!unicodeToByte.containsKey(unicode))
		{
			return unicode;
		}
		else
		{
			return unicodeToByte.get(unicode);
		}
	}

	public static int toUnicode(int toByte)
	{
		// An unmapped byte is read as the same code point. Every byte below 168 maps to itself.
		if(!byteToUnicode.containsKey(toByte))
		{
			return toByte;
		}
		else
		{
			return byteToUnicode.get(toByte);
		}
	}

	static
	{
		// For example, toByte(215) returns 180 and toUnicode(180) returns 215.
		addMapping(164, 168); //¤
		addMapping(8216, 169); //‘
		addMapping(8220, 170); //“
		addMapping(8592, 172); //←
		addMapping(8593, 173); //↑
		addMapping(8594, 174); //→
		addMapping(8595, 175); //↓
		addMapping(215, 180); //×
		addMapping(247, 183); //÷
		addMapping(8217, 185); //’
		addMapping(8221, 186); //”
		// Bytes 193-207 hold combining marks. 201 and 204 are unmapped, which matches the gaps in
		// the decoder's diacritic ranges.
		addMapping(768, 193); // combining grave accent
		addMapping(769, 194); // combining acute accent
		addMapping(770, 195); // combining circumflex accent
		addMapping(771, 196); // combining tilde
		addMapping(772, 197); // combining macron
		addMapping(774, 198); // combining breve
		addMapping(775, 199); // combining dot above
		addMapping(776, 200); // combining diaeresis
		addMapping(778, 202); // combining ring above
		addMapping(807, 203); // combining cedilla
		addMapping(779, 205); // combining double acute accent
		addMapping(808, 206); // combining ogonek
		addMapping(780, 207); // combining caron
		addMapping(8213, 208); //―
		addMapping(185, 209); //¹
		addMapping(174, 210); //®
		addMapping(169, 211); //©
		addMapping(8482, 212); //™
		addMapping(9834, 213); //♪
		addMapping(172, 214); //¬
		addMapping(166, 215); //¦
		addMapping(8539, 220); //⅛
		addMapping(8540, 221); //⅜
		addMapping(8541, 222); //⅝
		addMapping(8542, 223); //⅞
		addMapping(8486, 224); //Ω
		addMapping(198, 225); //Æ
		addMapping(272, 226); //Đ
		addMapping(170, 227); //ª
		addMapping(294, 228); //Ħ
		addMapping(306, 230); //Ĳ
		addMapping(317, 231); //Ľ
		addMapping(321, 232); //Ł
		addMapping(216, 233); //Ø
		addMapping(338, 234); //Œ
		addMapping(186, 235); //º
		addMapping(222, 236); //Þ
		addMapping(358, 237); //Ŧ
		addMapping(330, 238); //Ŋ
		addMapping(329, 239); //ŉ
		addMapping(312, 240); //ĸ
		addMapping(230, 241); //æ
		addMapping(273, 242); //đ
		addMapping(240, 243); //ð
		addMapping(295, 244); //ħ
		addMapping(305, 245); //ı
		addMapping(307, 246); //ĳ
		addMapping(320, 247); //ŀ
		addMapping(322, 248); //ł
		addMapping(248, 249); //ø
		addMapping(339, 250); //œ
		addMapping(223, 251); //ß
		addMapping(254, 252); //þ
		addMapping(359, 253); //ŧ
		addMapping(331, 254); //ŋ
		addMapping(173, 255); // soft hyphen
	}
}
