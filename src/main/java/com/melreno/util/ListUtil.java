/*
 * Joins the string forms of list items with a separator, giving an empty string for an empty list.
 */
package com.melreno.util;

import java.util.List;

public class ListUtil {

	public static <T> String joinList(List<T> list, String delim) {
		int len = list.size();
		if (len == 0)
			return "";
		// Starts with the first item so the separator only goes between items. For example, [a, b,
		// c] with ", " gives "a, b, c".
		StringBuilder str = new StringBuilder(list.get(0).toString());
		for(int i = 1; i < len; i++)
			str.append(delim).append(list.get(i).toString());
		return str.toString();
	}

}
