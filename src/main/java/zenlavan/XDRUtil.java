package zenlavan;

import java.io.UnsupportedEncodingException;

/**
 * Utility class for XDR encoders decoders.
 */
public class XDRUtil {

	/**
	 * Converts a big endian int to an actual java int.
	 * @param raw
	 * @return <b>int</b>, the read integer from the <code>raw</code>.
	 */
	public static int getInteger(byte[] raw) {
		assert(raw.length == 4);
		int ret = 0, tmp;
		for(int i = 0; i < 4; i++) {
			// Masking to 0xFF stops sign extension of negative bytes, so 0xFF adds 255 and not -1.
			tmp = raw[i] & 0x000000FF;
			ret <<= 8;
			ret |= tmp;
		}
		return ret;
	}

	/**
	 * Converts a big endian long to an actual java long.
	 * @param raw
	 * @return <b>long</b>, the actual value from <code>raw</code> array.
	 */
	public static long getLong(byte[] raw) {
		assert(raw.length == 8);
		long ret = 0;
		for(int i = 0, s = 56; i < 8; i++, s -= 8) {
			// The long mask precedes the shift; shifting an int by 56 would wrap to a
			// shift of 24.
			ret |= (raw[i] & 0x00000000000000FFL) << s;
		}
		return ret;
	}

	/**
	 * Extract the String in <code>raw</code>.
	 * @param raw
	 * @return <b>String</b>, the extracted String from <code>raw</code> array.
	 */
	public static String getString(byte[] raw) {
		assert(raw.length % 4 == 0);
		// The first four bytes are a big-endian length; the text follows at offset 4.
		int length = getInteger(new byte[]{raw[0], raw[1], raw[2], raw[3]});
		assert((raw.length - 4) >= length);
		String ret = null;
		try {
			// US-ASCII is a charset every JVM must provide, so the fallback to the default charset
			// is not expected to run.
			ret = new String(raw, 4, length, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			ret = new String(raw, 4, length);
		}
		return ret;
	}

	/**
	 * Extract the String in <code>ascii</code>.
	 * @param ascii
	 * @return <b>String</b>, the extracted String from <code>ascii</code> array.
	 */
	public static String getStringFromFullText(byte[] ascii) {
		String ret = null;
		try {
			ret = new String(ascii, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			ret = new String(ascii);
		}
		return ret;
	}

	/**
	 * Return a float from 4 bytes.
	 * @param raw
	 * @return <b>float</b>, the read float from the raw array.
	 */
	public static float getFloat(byte[] raw) {
		assert(raw.length == 4);
		// The four bytes are the raw IEEE 754 bit pattern, so NaN and infinities pass through
		// unchanged.
		return Float.intBitsToFloat(getInteger(raw));
	}

	/**
	 * return a double from 8 bytes.
	 * @param raw
	 * @return <b>double</b>, the read double from the raw array.
	 */
	public static double getDouble(byte[] raw) {
		assert(raw.length == 8);
		return Double.longBitsToDouble(getLong(raw));
	}
}
