/*
 * Checks the string helpers: mask-based swapping of look-alike characters, joining with nulls,
 * emptiness rules, trimming map values in place, and replacing the last occurrence of a string.
 */
package com.fenmevia.acquisitionapp.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.CalveRia.GetTemplateInfoTask;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

	@Test
	public void transformByMaskSwapsLookAlikes() {
		// A: letter, N: digit, I: kept, other: copied; inner spaces go before the length check
		assertEquals("OIZSGB", StringUtil.transformByMask(" 0 1 2 5 6 8 ", "AAAAAA"));
		assertEquals("000112568", StringUtil.transformByMask("OQDILZSGB", "NNNNNNNNN"));
		assertEquals("D0x", StringUtil.transformByMask("DOk", "INx"));
		// The trimmed text "AB1" has 3 characters against a 4-character mask, so it comes back
		// trimmed but not mapped, and the 1 stays a digit.
		assertEquals("AB1", StringUtil.transformByMask(" AB1 ", "AAAA"));
		assertNull(StringUtil.transformByMask(null, "A"));
	}

	@Test
	public void joinAndEmptiness() {
		// A null element joins as an empty string, yet a list that holds only null joins to null.
		// joinWith writes null as the text "null".
		assertEquals("a,,b", StringUtil.join(Arrays.asList("a", null, "b"), ","));
		assertNull(StringUtil.join(Arrays.asList((String) null), ","));
		assertEquals("a,null", StringUtil.joinWith(",", "a", null));
		assertEquals("a1", StringUtil.concat("a", 1));
		// The text "null" counts as an empty object but not as an empty string, while whitespace
		// alone counts as empty.
		assertTrue(StringUtil.isEmptyObject("null"));
		assertTrue(StringUtil.isEmptyObject(null));
		assertFalse(StringUtil.isEmpty("null"));
		assertTrue(StringUtil.isEmpty(" \t"));
	}

	@Test
	public void trimValuesAndReplaceLast() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("a", " x ");
		map.put("b", null);
		// Values are trimmed in place, and a null value stays null.
		StringUtil.trimValues(map);
		assertEquals("x", map.get("a"));
		assertNull(map.get("b"));
		// Only the last "a" in banana is replaced, and a target that is not found leaves the text
		// unchanged.
		assertEquals("bananb", GetTemplateInfoTask.replaceLast("a", "b", "banana"));
		assertEquals("banana", GetTemplateInfoTask.replaceLast("x", "b", "banana"));
	}
}
