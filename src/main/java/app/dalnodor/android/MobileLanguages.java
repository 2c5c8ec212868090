/*
 * Maps free-form language input to a two-letter code, and a known code back to a display name.
 * normalize walks three parallel arrays by a shared index, so CODES, NAMES and ALIASES must keep
 * the same length and order. name resolves only codes listed in CODES, plus "off".
 */
package app.dalnodor.android;

import java.util.Locale;

final class MobileLanguages {
	static final String[] CODES = {
			"en", "nl", "fr", "de", "es", "it", "pt", "ar", "bg", "ca", "zh", "hr", "cs", "da", "et",
			"fi", "el", "he", "hi", "hu", "is", "id", "ja", "ko", "lv", "lt", "ms", "no", "fa", "pl",
			"ro", "ru", "sr", "sk", "sl", "sv", "ta", "te", "th", "tr", "uk", "ur", "vi"
	};
	private static final String[] NAMES = {
			"English", "Dutch", "French", "German", "Spanish", "Italian", "Portuguese", "Arabic",
			"Bulgarian", "Catalan", "Chinese", "Croatian", "Czech", "Danish", "Estonian", "Finnish",
			"Greek", "Hebrew", "Hindi", "Hungarian", "Icelandic", "Indonesian", "Japanese", "Korean",
			"Latvian", "Lithuanian", "Malay", "Norwegian", "Persian", "Polish", "Romanian", "Russian",
			"Serbian", "Slovak", "Slovenian", "Swedish", "Tamil", "Telugu", "Thai", "Turkish",
			"Ukrainian", "Urdu", "Vietnamese"
	};
	/**
	 * Each entry is a space-separated list of alternative spellings for the code at the same
	 * index.
	 */
	private static final String[] ALIASES = {
			"eng", "nld dut nederlands", "fra fre francais", "deu ger deutsch", "spa espanol castellano",
			"ita italiano", "por portugues", "ara", "bul", "cat catala", "zho chi mandarin cantonese cmn yue",
			"hrv", "ces cze", "dan dansk", "est", "fin suomi", "ell gre", "heb iw", "hin", "hun magyar",
			"isl ice", "ind", "jpn", "kor", "lav", "lit", "msa may", "nor nob nno nb nn norsk",
			"fas per farsi", "pol polski", "ron rum", "rus", "srp", "slk slo", "slv", "swe svenska",
			"tam", "tel", "tha", "tur turkce", "ukr", "urd", "vie"
	};

	/**
	 * Matching is case-insensitive after trimming. "off" passes through as is, and an unmatched
	 * non-empty value comes back lowercased. Blank input yields "en". Example: " Farsi " becomes
	 * "farsi", which is found in the alias row at index 28, so the result is "fa".
	 */
	static String normalize(String input) {
		String key = input.trim().toLowerCase(Locale.ROOT);
		if (key.equals("off")) return key;
		for (int i = 0; i < CODES.length; i++) {
			// Padding both sides with spaces makes the alias test a whole-word match: "ger"
			// matches "deu ger deutsch", but the fragment "eu" does not.
			if (CODES[i].equals(key) || NAMES[i].equalsIgnoreCase(key)
					|| (" " + ALIASES[i] + " ").contains(" " + key + " ")) return CODES[i];
		}
		return key.isEmpty() ? "en" : key;
	}

	/**
	 * Any other code not in CODES is echoed back unchanged.
	 */
	static String name(String code) {
		if (code.equals("off")) return FrameLocale.text("Off");
		for (String value : CODES)
			if (value.equals(code)) return Locale.forLanguageTag(code).getDisplayLanguage(FrameLocale.displayLocale());
		return code;
	}
}
