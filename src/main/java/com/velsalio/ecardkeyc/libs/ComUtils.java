package com.velsalio.ecardkeyc.libs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComUtils {
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	/**
	 * True for null or empty text.
	 */
	public static boolean StrIsEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Turns each \\uXXXX escape written in the text into its character; the rest stays as it is.
	 */
	public static String unicodeToString(String str) {
		Matcher matcher = UNICODE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			char ch = (char) Integer.parseInt(matcher.group(1), 16);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
