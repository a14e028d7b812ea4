/*
 * Keeps two static lookup tables between two-letter language codes and display names, filled once
 * when the class loads. The static block writes every code-to-name pair first, then derives the
 * name-to-code table from it, so the reverse table holds only names still present in the forward
 * table. The two lookup methods only read these tables.
 */
package it.jrc.emmutils;

import java.util.HashMap;

public class LanguageCodes {

	/**
	 * Maps a lowercase two-letter code to a display name; some names are native script only, some
	 * English only, some both joined by " - ".
	 */
	public static HashMap<String, String> languageNameFromIso = new HashMap<String, String>();
	/**
	 * Reverse of languageNameFromIso, keyed by the exact display string; it is empty until the
	 * static block's final loop has run.
	 */
	public static HashMap<String, String> isoFromLanguageName = new HashMap<String, String>();	
	
	static {
		// A later put for a code already present replaces the earlier name.
		languageNameFromIso.put("ab", "Abkhazian");
		languageNameFromIso.put("af", "Afrikaans");	
		languageNameFromIso.put("am", "Amharic");
		languageNameFromIso.put("ar", "العربية - Arabic");
		languageNameFromIso.put("az", "Azerbaijani");	
		languageNameFromIso.put("ba", "Bashkir");	
		languageNameFromIso.put("be", "Belarusian");	
		languageNameFromIso.put("bg", "български");
		languageNameFromIso.put("bs", "Bosanski");
		languageNameFromIso.put("ca", "Catalan");
		languageNameFromIso.put("cs", "Čeština");
		languageNameFromIso.put("cy", "Cymraeg");
		languageNameFromIso.put("da", "Dansk");
		languageNameFromIso.put("de", "Deutsch");	
		languageNameFromIso.put("dv", "Dhivehi");
		languageNameFromIso.put("el", "Ελληνικά - Ellinika");
		languageNameFromIso.put("en", "English");
		languageNameFromIso.put("es", "Español");
		languageNameFromIso.put("et", "Eesti keel");
		languageNameFromIso.put("fa", "Farsi");
		languageNameFromIso.put("fi", "Suomi");
		languageNameFromIso.put("fr", "Français");
		languageNameFromIso.put("ga", "Gaeilge");
		languageNameFromIso.put("he", "Hebrew");
		languageNameFromIso.put("hi", "हिन्दी - Hindi");
		languageNameFromIso.put("hr", "Hrvatski");
		languageNameFromIso.put("hu", "Magyar");
		languageNameFromIso.put("hy", "Armenian");
		languageNameFromIso.put("id", "Bahasa Indonesia");
		languageNameFromIso.put("is", "Íslenska");
		languageNameFromIso.put("it", "Italiano");	
		languageNameFromIso.put("ja", "日本語 - Japanese");
		languageNameFromIso.put("ka", "ქართული - Georgian");
		languageNameFromIso.put("kk", "Kazakh");
		languageNameFromIso.put("ko", "한국어 - Korean");
		languageNameFromIso.put("ku", "کوردی - Kurdish");
		languageNameFromIso.put("ky", "кыргыз тили - Kyrgyz");
		languageNameFromIso.put("lb", "Lëtzebuergesch");
		languageNameFromIso.put("lo", "Laos");	
		languageNameFromIso.put("lt", "Lietuvių kalba");
		languageNameFromIso.put("lv", "Latviešu valoda");
		languageNameFromIso.put("mo", "Moldavian");
		languageNameFromIso.put("mk", "Македонски - Macedonian");
		languageNameFromIso.put("mt", "Malti");	
		languageNameFromIso.put("nl", "Nederlands");
		languageNameFromIso.put("no", "Norsk");
		languageNameFromIso.put("pl", "Polski");
		languageNameFromIso.put("pt", "Português");
		languageNameFromIso.put("ro", "Română");
		languageNameFromIso.put("ru", "Русский - Russian");
		languageNameFromIso.put("se", "North Sami");
		languageNameFromIso.put("sk", "Slovenčina");	
		languageNameFromIso.put("sl", "Slovenščina");
		languageNameFromIso.put("sm", "Samoan");	
		languageNameFromIso.put("so", "الصومالية - Somali");
		languageNameFromIso.put("sq", "Shqip - Albanian");
		languageNameFromIso.put("sr", "Serbian");
		languageNameFromIso.put("sv", "Svenska");
		languageNameFromIso.put("su", "Basa Sunda - Sudanese");
		languageNameFromIso.put("sw", "Kiswahili");
		languageNameFromIso.put("ta", "தமிழ் - Tamil");
		languageNameFromIso.put("tg", "Tajik");
		languageNameFromIso.put("th", "Thai");
		languageNameFromIso.put("tk", "Turkmen");
		languageNameFromIso.put("tr", "Türkçe");
		// Second put for "th", so getName("th") returns this name, and the plain "Thai" from the
		// earlier put never reaches the reverse table.
		languageNameFromIso.put("th", "ภาษาไทย - Thai");
		languageNameFromIso.put("uk", "Ukrainian");
		languageNameFromIso.put("ur", "Urdu");
		languageNameFromIso.put("vi", "Vietnamese");
		languageNameFromIso.put("zh", "中文 - Chinese");
		// reverse lookup from language name to iso code
		for (String iso : languageNameFromIso.keySet()) {
			String languageName = languageNameFromIso.get(iso);
			// Iteration order of a HashMap is unspecified, so if two codes ever shared a name,
			// which code the name keeps would be arbitrary.
			isoFromLanguageName.put(languageName, iso);
		}
	}
	
	public static String getName(String iso) {
		// Returns null for a code not in the table, e.g. "xx", and for uppercase "EN".
		return languageNameFromIso.get(iso);
	}

	public static String getIso(String name) {
		// Needs the exact stored string: "Deutsch" gives "de", but "German" or "Russian" gives
		// null, since the stored name is "Русский - Russian".
		return isoFromLanguageName.get(name);
	}

}
