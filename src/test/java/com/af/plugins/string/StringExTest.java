/*
 * Checks that StringEx cuts text at a sign: removeBefore keeps the text from the first sign on,
 * and removeAfter keeps the text up to the last sign.
 */
package com.af.plugins.string;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringExTest {

	@Test
	void cutsAroundSign() {
		assertEquals("/b/c.txt", new StringEx("a/b/c.txt").removeBefore('/').toString());
		assertEquals("a/b/", new StringEx("a/b/c.txt").removeAfter("/").toString());
		// 找不到标记时保持原样
		assertEquals("abc", new StringEx("abc").removeBefore(9).removeAfter("#").toString());
	}
}
