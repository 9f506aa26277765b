/*
 * Detects characters listed in Transliterator's tables and rewrites text through Transliterator.
 * convertToPersianDigits splits text on each whitespace character and keeps words that contain no
 * listed character. Words made wholly of listed characters are transliterated directly, while
 * mixed words are cut into runs by splitByScript and every run, listed or not, is transliterated.
 * The words are then rejoined with single spaces, so every whitespace character becomes one space.
 */
package com.renravo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FarsiTextUtils {
	/**
	 * A character counts when it is the first element of a charPairs entry or appears in
	 * singleChars; each call scans both tables linearly.
	 */
	private static boolean isFarsiChar(char ch) {
		for (int i = 0; i < Transliterator.charPairs.length; i++)
			if (Transliterator.charPairs[i][0] == ch)
				return true;
		for (int i = 0; i < Transliterator.singleChars.length; i++)
			if (Transliterator.singleChars[i] == ch)
				return true;

		return false;
	}

	private static String[] splitWords(String text) {
		return (text != null) ? text.split("\\s") : new String[] {};
	}

	public static boolean containsFarsiChar(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (isFarsiChar(text.charAt(i)))
				return true;
		}

		return false;
	}

	/**
	 * An empty string returns true, since no character fails the test.
	 */
	public static boolean consistsOfFarsi(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!isFarsiChar(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Cuts text into alternating runs of listed and unlisted characters: with F a listed
	 * character, "abFFc" gives "ab", "FF" and "c".
	 */
	private static String[] splitByScript(String text) {
		List<String> words = new ArrayList<String>();
		String item = "";

		for (int i = 0; i < text.length(); i++) {
			if (isFarsiChar(text.charAt(i))) {
				if (!item.equals("") && !consistsOfFarsi(item)) {
					words.add(item);
					item = "" + text.charAt(i);
				} else
					item += text.charAt(i);
			} else {
				if (!item.equals("") && (consistsOfFarsi(item))) {
					words.add(item);
					item = "" + text.charAt(i);
				} else
					item += text.charAt(i);
			}
		}

		if (!item.equals(""))
			words.add(item);

		return words.toArray(new String[words.size()]);
	}

	public static String convertToPersianDigits(String text) {
		// If any installed locale has the language fa, the text is returned unchanged.
		Locale[] locales = Locale.getAvailableLocales();
		// already has Persian
		for(Locale lo : locales)
			if(lo.getLanguage().equals("fa"))
				return text;

		String result = "";
		String[] words = splitWords(text);
		StringBuffer sb = new StringBuffer("");

		for (int i = 0; i < words.length; i++) {
			if (containsFarsiChar(words[i])) {
				if (consistsOfFarsi(words[i]))
					sb.append(new Transliterator(words[i]).transliterate());
				else {
					String[] subStrs = splitByScript(words[i]);
					for (int j = 0; j < subStrs.length; j++)
						sb.append(new Transliterator(subStrs[j]).transliterate());
				}
			} else
				sb.append(words[i]);

			if (i < words.length - 1)
				sb.append(" ");
		}

		result = sb.toString();
		return result;
	}
}
