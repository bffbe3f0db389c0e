/*
 * Checks that String2Int gives 0 for text that is not a whole number, and that JSONTokener drops a
 * leading BOM, keeps other text unchanged and passes null through.
 */
package com.raldevio.sh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void numberTextAndBom() {
		assertEquals(4021, StringUtil.String2Int("4021"));
		assertEquals(0, StringUtil.String2Int("12a"));
		assertEquals("{\"a\":1}", StringUtil.JSONTokener("\ufeff{\"a\":1}"));
		assertEquals("{\"a\":1}", StringUtil.JSONTokener("{\"a\":1}"));
		assertNull(StringUtil.JSONTokener(null));
	}
}
