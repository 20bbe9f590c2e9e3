package com.ralrolor.mobihelp.util;

/**
 * Makes user text safe to send as ticket HTML: markup characters are escaped and control
 * characters other than line breaks and tabs are dropped.
 */
public class TextSanitizer {

	public static String sanitize(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c >= ' ' || c == '\n' || c == '\t') {
				out.append(c);
			}
		}
		return out.toString();
	}
}
