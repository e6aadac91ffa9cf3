package com.fenmevia.acquisitionapp.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
	private static Map<String, String> homoglyphs;

	static {
		// Keys and values are six-character escape text (backslash, u, four hex digits), not the
		// characters themselves, so a lookup must use the same form. The repeated pairs below put
		// the same key and value again and leave one entry each.
		homoglyphs = new HashMap<String, String>();
		// Cyrillic chars
		homoglyphs.put("\\u0410", "\\u0041"); // А, A
		homoglyphs.put("\\u0412", "\\u0042"); // В, B
		homoglyphs.put("\\u041D", "\\u0048"); // Н, H
		homoglyphs.put("\\u0425", "\\u0058"); // Х, X
		homoglyphs.put("\\u0415", "\\u0045"); // Е, E
		homoglyphs.put("\\u041C", "\\u004D"); // М, M
		homoglyphs.put("\\u0420", "\\u0050"); // Р, P
		homoglyphs.put("\\u0421", "\\u0043"); // С, C
		homoglyphs.put("\\u0422", "\\u0054"); // Т, T
		homoglyphs.put("\\u043A", "\\u004B"); // к, K
		homoglyphs.put("\\u043C", "\\u004D"); // м, M
		homoglyphs.put("\\u043D", "\\u0048"); // н, H
		homoglyphs.put("\\u043E", "\\u004F"); // о, O
		homoglyphs.put("\\u0441", "\\u0043"); // с, C
		homoglyphs.put("\\u0442", "\\u0054"); // т, T
		homoglyphs.put("\\u0461", "\\u0057"); // ѡ, W
		homoglyphs.put("\\u0432", "\\u0042"); // в, B
		homoglyphs.put("\\u0445", "\\u0058"); // х, X
		homoglyphs.put("\\u0455", "\\u0053"); // ѕ, S
		homoglyphs.put("\\u04AF", "\\u0059"); // ү, Y
		homoglyphs.put("\\u04AE", "\\u0059"); // Ү, Y
		homoglyphs.put("\\u041A", "\\u004B"); // К, K
		homoglyphs.put("\\u0441", "\\u0043"); // с, C
		homoglyphs.put("\\u043A", "\\u004B"); // к, K
		homoglyphs.put("\\u0405", "\\u0053"); // Ѕ, S
	}

	private static Map<String, String> replacements;
	static {
		// Insertion order is kept, so iteration visits 1, 2, hindiOne, ek in that order. The
		// @@...@@ markers in the values name keys that come later.
		replacements = new LinkedHashMap<String, String>();
		replacements.put("1", "ONE@@hindiOne@@");
		replacements.put("2", "TWO");
		replacements.put("hindiOne", "(@@ek@@)");
		replacements.put("ek", "(e.k.)");

	}

	private static final List<String> truthyValues = Arrays.asList("Y", "YES", "TRUE", "1");

	public static boolean isEmpty(String inData) {
		return isEmptyOrNullText(inData, false);
	}

	// Treats the text "null" as empty too
	public static boolean isEmptyObject(Object inData) {
		return isEmptyOrNullText(String.valueOf(inData), true);
	}

	public static boolean isEmptyOrNullText(String str, boolean nullAsEmpty) {
		boolean empty = isNull(str) || isBlank(str);
		if (!empty && nullAsEmpty) {
			// The cast picks String.valueOf(Object), which yields the text "null"; the char[]
			// overload would throw on null. So a non-blank input equal to "null" also counts as
			// empty.
			empty = String.valueOf(str).equals(String.valueOf((Object) null));
		}
		return empty;
	}

	public static boolean isNull(String str) {
		return null == str;
	}

	public static boolean isBlank(String str) {
		// trim strips every char up to U+0020, so a string of control chars alone counts as blank.
		return null != str && str.trim().equals("");
	}

	/**
	 * Null elements are skipped but still get a separator: ["a", null, "b"] with "," gives "a,,b".
	 * A null separator joins with nothing. A single element is returned as is, even when it is
	 * null.
	 */
	public static String join(Iterator<String> iterator, String separator) {
		// handle null, zero and one elements before building a buffer
		if (iterator == null) {
			return null;
		}
		if (!iterator.hasNext()) {
			return "";
		}
		String first = iterator.next();
		if (!iterator.hasNext()) {
			return first;
		}

		// two or more elements
		StringBuffer buf = new StringBuffer(256); // Java default is 16, probably
													// too small
		if (first != null) {
			buf.append(first);
		}

		while (iterator.hasNext()) {
			if (separator != null) {
				buf.append(separator);
			}
			String obj = iterator.next();
			if (obj != null) {
				buf.append(obj);
			}
		}
		return buf.toString();
	}

	public static String join(Collection<String> collection, String separator) {
		if (collection == null) {
			return null;
		}
		return join(collection.iterator(), separator);
	}

	/**
	 * Unlike join, null elements become the text "null" here. The element array itself must not be
	 * null.
	 */
	public static String joinWith(String inSeparator, Object... inElements) {
		List<String> list = new ArrayList<String>(inElements.length);
		for (Object ele : inElements) {
			list.add(String.valueOf(ele));
		}
		return join(list, inSeparator);
	}

	public static String concat(Object... inElements) {
		return joinWith("", inElements);
	}

	// Mask chars: 'A' maps to a letter, 'N' maps to a digit, 'I' keeps the input char,
	// any other mask char is copied as is
	public static String transformByMask(String in, String mask) {
		if (StringUtils.isNotBlank(in)) {
			in = in.trim();
		}
		String out = in;
		if (StringUtils.isNotBlank(in) && StringUtils.isNotBlank(mask)) {
			// Inner whitespace is removed before the length check: " AB 12 " with mask "AANN"
			// becomes "AB12" and matches. If the lengths differ, the trimmed input comes back
			// unchanged. A blank input comes back untrimmed, and null stays null.
			char[] inChars = in.replaceAll("\\s", "").toCharArray();
			char[] maskChars = mask.toCharArray();
			if (inChars.length == maskChars.length) {
				char maskChar;
				for (int i = 0; i < inChars.length; i++) {
					maskChar = maskChars[i];
					inChars[i] = maskChar == 'A' ? CharMapper.mapToAlpha(inChars[i])
							: (maskChar == 'N' ? CharMapper.mapToNumeric(inChars[i])
									: (maskChar == 'I' ? inChars[i] : maskChar));
				}
				out = new String(inChars);
			}
		}
		return out;
	}

	public static <T> void trimValues(Map<T, String> map) {
		if (map != null && !map.isEmpty()) {
			// Putting a new value for a key already present is not a structural change for HashMap
			// or LinkedHashMap, so the entry-set loop goes on. Null values are left as they are.
			for (Map.Entry<T, String> entry : map.entrySet()) {
				T key = entry.getKey();
				if (entry.getValue() != null) {
					map.put(key, entry.getValue().trim());
				}
			}
		}
	}
}
