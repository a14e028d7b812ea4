/*
 * Lists countries with their two-letter codes and finds one by code through a linear scan of the
 * constants in declaration order.
 */
package selritor.util.language;

/**
 * Countries by their ISO 3166-1 alpha-2 code.
 */
public enum ISO2CountryCode {
  ALBANIA("AL"),
  ANDORRA("AD"),
  AUSTRIA("AT"),
  AZERBAIJAN("AZ"),
  BAHRAIN("BH"),
  BELGIUM("BE"),
  BOSNIA_AND_HERZEGOVINA("BA"),
  BRAZIL("BR"),
  BULGARIA("BG"),
  COSTA_RICA("CR"),
  CROATIA("HR"),
  CYPRUS("CY"),
  CZECH_REPUBLIC("CZ"),
  DENMARK("DK"),
  DOMINICAN_REPUBLIC("DO"),
  EAST_TIMOR("TL"),
  ESTONIA("EE"),
  FAROE_ISLANDS("FO"),
  FINLAND("FI"),
  FRANCE("FR"),
  GEORGIA("GE"),
  GERMANY("DE"),
  GIBRALTAR("GI"),
  GREECE("GR"),
  GREENLAND("GL"),
  GUATEMALA("GT"),
  HUNGARY("HU"),
  ICELAND("IS"),
  IRELAND("IE"),
  ISRAEL("IL"),
  ITALY("IT"),
  JORDAN("JO"),
  KAZAKHSTAN("KZ"),
  KOSOVO("XK"),
  KUWAIT("KW"),
  LATVIA("LV"),
  LEBANON("LB"),
  LIECHTENSTEIN("LI"),
  LITHUANIA("LT"),
  LUXEMBOURG("LU"),
  MACEDONIA("MK"),
  MALTA("MT"),
  MAURITANIA("MR"),
  MAURITIUS("MU"),
  MOLDOVA("MD"),
  MONACO("MC"),
  MONTENEGRO("ME"),
  NETHERLANDS("NL"),
  NORWAY("NO"),
  PAKISTAN("PK"),
  PALESTINE("PS"),
  POLAND("PL"),
  PORTUGAL("PT"),
  QUATAR("QA"),
  ROMANIA("RO"),
  SAN_MARINO("SM"),
  SAUDI_ARABIA("SA"),
  SERBIA("RS"),
  SLOVAKIA("SK"),
  SLOVENIA("SI"),
  SPAIN("ES"),
  SWEDEN("SE"),
  SWITZERLAND("CH"),
  TUNISIA("TN"),
  TURKEY("TR"),
  UNITED_ARAB_EMIRATES("AE"),
  UNITED_KINGDOM("GB"),
  VIRGIN_ISLANDS_BRITISH("VG");

  /**
   * Upper-case two-letter code that getCountryCode matches exactly.
   */
  private final String code;

  ISO2CountryCode(String code) {
    this.code = code;
  }

  /**
   * The country whose two-letter code is 'code', or null if there is none.
   */
  public static ISO2CountryCode getCountryCode(String code) {
    // The comparison is case-sensitive: "GB" finds UNITED_KINGDOM but "gb" finds nothing, and a
    // null code matches no constant because equals on null returns false.
    for (ISO2CountryCode country : values()) {
      if (country.code.equals(code)) return country;
    }
    // Reached when no constant carries the code, for example "UK".
    return null;
  }
}
