/*
 * Null-tolerant string helpers.
 */
package org.android.easydiver;

public final class StringUtils
{
	private StringUtils() {
	}

	public static boolean isEmpty(final String str)
	{
		return (str == null || str.length() == 0);
	}

	public static String empty(final String str)
	{
		return ((str == null || str.length() == 0) ? "" : str);
	}

	/**
	 * Appends the delimiter after every element, then trims the last one. An empty array yields
	 * "".
	 */
	public static String join(final String[] array, final String delim)
	{
		final StringBuilder sb = new StringBuilder();
		for (String val : array) {
			sb.append(val);
			sb.append(delim);
		}
		final int length = sb.length();
		if (length > 0) {
			sb.setLength(length - delim.length());
		}
		return sb.toString();
	}
}
