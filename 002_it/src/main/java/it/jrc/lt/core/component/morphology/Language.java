/*
 * Enumerates the supported languages, each pairing a display name with a fixed numeric code; the
 * code is the value stored and configured elsewhere, and getLanguage maps it back to a constant.
 */
package it.jrc.lt.core.component.morphology;

public enum Language {
	ENGLISH("English", 1),
	FRENCH("French", 2),
	GERMAN("German", 3),
	POLISH("Polish", 4),
	ITALIAN("Italian", 5),
	DUTCH("Dutch", 6),
	SPANISH("Spanish", 7),
	BULGARIAN("Bulgarian", 8),
	FINNISH("Finnish", 9),
	SWEDISH("Swedish", 10),  
	NORWEGIAN("Norwegian", 11),  
	DANISH("Danish", 12),
	ICELANDIC("Icelandic", 13),
	RUSSIAN("Russian", 14),
	ESTONIAN("Estonian", 15),
	LATVIAN("Latvian", 16),
	LITHUANIAN("Lithuanian", 17),
	CZECH("Czech", 18),
	UKRAINIAN("Ukrainian", 19),
	HUNGARIAN("Hungarian", 20),
	ROMANIAN("Romanian", 21),
	MACEDONIAN("Macedonian", 22),
	SERBIAN("Serbian", 23),
	CROATIAN("Croatian", 24),
	SLOVENE("Slovene", 25),
	TURKISH("Turkish", 26),
	GREEK("Greek", 27),
	ALBANIAN("Albanian", 28),
	PORTUGUESE("Portuguese", 29),
	ARABIC("Arabic", 30),
	PERSIAN("Persian", 31),
	SLOVAK("Slovak", 32),
	CATALAN("Catalan", 33),
	MALTESE("Maltese", 34),
	CHINESE("Chinese", 35),
	INDONESIAN("Indonesian", 36),
	BOSNIAN("Bosnian", 37),
	BYELORUSSIAN("Byelorussian", 38),
	MOLDOVIAN("Moldovian", 39);
	
	private String name;
	private int code;

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}
	
	private Language() {
	}

	private Language(String name, int code) {
		this.code = code;
		this.name = name;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose code matches, so codes
	 * must stay unique; an unmatched code such as 0 or 40 gives null rather than an exception.
	 */
	public static Language getLanguage(int code) {
		Language languages[] = Language.values();
		for (Language l : languages) {
			if (l.getCode() == code) {
				return l;
			}
		}
	
		return null;
	}
}
