package it.jrc.lt.core.component.matcher;

import it.jrc.lt.core.component.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the matchers: they mark in a text the occurrences of the patterns of a pattern file,
 * each with the attributes the pattern was given.
 */
public abstract class AbstractMatcher extends Component {

	/**
	 * Only the exact name "basicMatcher" is known; any other name, null included, gives null.
	 */
	public static AbstractMatcher createInstance(String type) {
		// The null check comes first, since calling compareTo on null would throw.
		if (type != null && type.compareTo("basicMatcher") == 0)
			return new BasicMatcher();
		return null;
	}

	/**
	 * The matches in the text, each with its attributes as a flat list of key, value pairs.
	 */
	public abstract ArrayList<BasicMatchItem> mark(String inputText);

	/**
	 * The attribute lists of the patterns, by their index.
	 */
	public abstract Map<Integer, List<String>> getAttributes();
}
