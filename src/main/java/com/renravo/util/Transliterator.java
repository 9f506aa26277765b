/*
 * Holds one input string, and transliterate() builds a copy in which each ASCII digit is replaced
 * by the Persian digit of the same value, leaving the input itself unchanged.
 */
package com.renravo.util;

/**
 * Maps Latin digits to Persian digits for devices without a Persian locale; any other character
 * is kept. charPairs holds {source, target}; singleChars are the characters that are already
 * Persian and stay as they are.
 */
public class Transliterator {
	static char[][] charPairs = new char[][] {
			{ '0', '\u06F0' }, { '1', '\u06F1' }, { '2', '\u06F2' }, { '3', '\u06F3' }, { '4', '\u06F4' },
			{ '5', '\u06F5' }, { '6', '\u06F6' }, { '7', '\u06F7' }, { '8', '\u06F8' }, { '9', '\u06F9' }
	};

	static char[] singleChars = new char[] {
			'\u06F0', '\u06F1', '\u06F2', '\u06F3', '\u06F4', '\u06F5', '\u06F6', '\u06F7', '\u06F8', '\u06F9'
	};

	private String text;

	public Transliterator(String text) {
		this.text = text;
	}

	public String transliterate() {
		// Sized to the input length, since every character maps to exactly one character.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// A linear search over the ten pairs for each character; the first match wins and
			// anything else falls through unchanged, so "Rd 12" keeps "Rd " and only its two
			// digits change.
			for (int j = 0; j < charPairs.length; j++) {
				if (charPairs[j][0] == ch) {
					ch = charPairs[j][1];
					break;
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
