package sellerio.common.util.internal;

/**
 * Obscures the names that report files store: each character is xor-ed with a fixed mask, so
 * decode(encode(s)) equals s. Null stays null.
 */
public final class Coder {

	private static final int MASK = 0x5A;

	public static String encode(String s) {
		if (s == null)
			return null;
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] ^= MASK;
		return new String(c);
	}

	public static String decode(String s) {
		return encode(s);
	}

	/**
	 * All file versions use the same coding.
	 */
	public static String decode(String s, int version) {
		return encode(s);
	}
}
