package org.pritador.util;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil
{

	/**
	 * @param line a line of whitespace-separated tokens
	 * @param n the token wanted, counting from 1
	 * @return the n-th token of line
	 */
	public static String getToken(String line, int n)
	{
		StringTokenizer st = new StringTokenizer(line);
		for (int i = 1; i < n; i++) {
			st.nextToken();
		}
		return st.nextToken();
	}
}
