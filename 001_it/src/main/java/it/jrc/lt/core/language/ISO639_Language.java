package it.jrc.lt.core.language;

/**
 * Languages with their ISO 639-1 codes (the form the document metadata line gives, e.g. "en").
 */
public enum ISO639_Language {
	BULGARIAN("bg"),
	CATALAN("ca"),
	CROATIAN("hr"),
	CZECH("cs"),
	DANISH("da"),
	DUTCH("nl"),
	ENGLISH("en"),
	ESTONIAN("et"),
	FINNISH("fi"),
	FRENCH("fr"),
	GERMAN("de"),
	GREEK("el"),
	HUNGARIAN("hu"),
	ICELANDIC("is"),
	IRISH("ga"),
	ITALIAN("it"),
	LATVIAN("lv"),
	LITHUANIAN("lt"),
	MALTESE("mt"),
	NORWEGIAN("no"),
	NORWEGIAN_NYNORSK("nn"),
	POLISH("pl"),
	PORTUGUESE("pt"),
	ROMANIAN("ro"),
	RUSSIAN("ru"),
	SLOVAK("sk"),
	SLOVENE("sl"),
	SPANISH("es"),
	SWEDISH("sv"),
	TURKISH("tr"),
	ARABIC("ar"),
	CHINESE("zh");

	private final String isoCode;

	private ISO639_Language(String isoCode) {
		this.isoCode = isoCode;
	}

	public String getISOCode() {
		return isoCode;
	}

	/**
	 * The language with the given ISO 639-1 code, case ignored; null when the code is unknown.
	 */
	public static ISO639_Language getLanguage(String isoCode) {
		// The codes are distinct, so at most one constant matches.
		for (ISO639_Language l : values()) {
			// equalsIgnoreCase returns false for null, so a null code yields null rather than
			// throwing.
			if (l.isoCode.equalsIgnoreCase(isoCode))
				return l;
		}
		return null;
	}
}
