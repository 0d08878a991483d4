/*
 * Delegates to android.util.Base64. NO_WRAP keeps long output on one line instead of breaking it
 * every 76 characters.
 */
package com.quarovio.undersky.util;

public class Base64
{
	/**
	 * Standard Base64 text with padding and no line breaks.
	 */
	public static String encode(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
