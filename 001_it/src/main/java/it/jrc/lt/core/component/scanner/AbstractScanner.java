package it.jrc.lt.core.component.scanner;

import it.jrc.lt.core.component.Component;

import java.util.ArrayList;

/**
 * Abstract class for scanners, which cut a text into typed items.
 */
public abstract class AbstractScanner extends Component {

	/**
	 * Only the exact name "basicScanner" is known; any other name yields null.
	 */
	public static AbstractScanner createInstance(String type) {
		// Comparing from the literal makes a null type give null rather than throw; the match is
		// case sensitive.
		if ("basicScanner".equals(type))
			return new BasicScanner();
		return null;
	}

	/**
	 * Returns the items of the text in text order.
	 */
	public abstract ArrayList<AbstractScannerItem> scan(char[] inputText);
}
