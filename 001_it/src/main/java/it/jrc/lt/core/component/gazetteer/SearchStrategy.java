package it.jrc.lt.core.component.gazetteer;

/**
 * How a gazetteer looks for matches over tokens: only the longest match at each position, or all
 * matches starting there (see ExtendedGazetteer.findMatch). The names are the values of the
 * deployment feature SearchStrategy.
 */
public enum SearchStrategy {
	/**
	 * The lowercase names, not the constant names, are the values the SearchStrategy feature
	 * holds.
	 */
	LONGEST_MATCH("longest-match"),
	ALL_MATCHES("all-matches");

	private final String name;

	private SearchStrategy(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
