/*
 * Reads a stroke path string one piece at a time, either a single character or a number. The
 * offset persists between calls.
 */
package com.melreno.util;

public class StrokePathTokenizer {

	private String str = null;
	private int offset = 0;

	public StrokePathTokenizer() {
	}

	public StrokePathTokenizer(String str) {
		setString(str);
	}

	public void setString(String str) {
		this.str = str;
		offset = 0;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Requires a string to have been set first.
	 */
	public boolean hasNext() {
		if (offset < str.length())
			return true;
		return false;
	}

	public char nextChar() {
		char c = str.charAt(offset);
		offset++;
		return c;
	}

	/**
	 * Always takes the first character, so a leading sign is kept, and then takes digits and dots.
	 * For example, "-12.5,3" returns -12.5 and leaves the offset at the comma.
	 */
	public float nextFloat() {
		int start = offset;
		offset++;
		while (hasNext()) {
			char c = str.charAt(offset);
			if (c == '.' || Character.isDigit(c)) {
				offset++;
			} else {
				break;
			}
		}
		String part = str.substring(start, offset).replace(',', ' ');
		return Float.parseFloat(part);
	}

}
