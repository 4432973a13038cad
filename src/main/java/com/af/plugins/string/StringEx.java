/*
 * Holds one string and trims it in place with chainable methods: removeBefore cuts the text before
 * the first occurrence of a marker and removeAfter cuts the text after the last occurrence, both
 * keeping the marker and leaving the string unchanged when the marker is null or absent.
 */
package com.af.plugins.string;

public class StringEx {
	private String innerString;

	public StringEx(String value) {
		innerString = value;
	}

	public StringEx removeBefore(String sign) {
		if (sign == null)
			return this;
		// E.g. "a/b/c" with "/" becomes "/b/c"; a null innerString throws NullPointerException
		// here.
		int index = innerString.indexOf(sign);
		if (index == -1)
			return this;
		innerString = innerString.substring(index);
		return this;
	}

	public StringEx removeBefore(char sign) {
		return removeBefore(sign + "");
	}

	/**
	 * The int becomes its decimal digits, so 12 searches for "12", not for the character with code
	 * 12.
	 */
	public StringEx removeBefore(int sign) {
		return removeBefore(sign + "");
	}

	public StringEx removeAfter(String sign) {
		if (sign == null)
			return this;
		// E.g. "a/b/c" with "/" becomes "a/b/", because the cut ends after the last marker.
		int index = innerString.lastIndexOf(sign);
		if (index == -1)
			return this;
		// 保留标记本身
		innerString = innerString.substring(0, index + sign.length());
		return this;
	}

	public StringEx removeAfter(char sign) {
		return removeAfter(sign + "");
	}

	public StringEx removeAfter(int sign) {
		return removeAfter(sign + "");
	}

	@Override
	public String toString() {
		return innerString;
	}
}
