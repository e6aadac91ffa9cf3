/*
 * Two fixed lookups swap look-alikes between letters and digits, and any character not listed is
 * returned unchanged.
 */
package com.fenmevia.acquisitionapp.text;

/**
 * Swaps the characters that OCR confuses between letters and digits.
 */
public class CharMapper {

	public static char mapToAlpha(char c) {
		switch (c) {
			case '0': return 'O';
			case '1': return 'I';
			case '2': return 'Z';
			case '5': return 'S';
			case '6': return 'G';
			case '8': return 'B';
			default: return c;
		}
	}

	/**
	 * This is not the inverse of mapToAlpha: Q and D also become 0 and L becomes 1, so D goes to 0
	 * and then back to O.
	 */
	public static char mapToNumeric(char c) {
		switch (c) {
			case 'O':
			case 'Q':
			case 'D': return '0';
			case 'I':
			case 'L': return '1';
			case 'Z': return '2';
			case 'S': return '5';
			case 'G': return '6';
			case 'B': return '8';
			default: return c;
		}
	}
}
