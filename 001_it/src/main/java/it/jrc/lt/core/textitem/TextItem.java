package it.jrc.lt.core.textitem;

/**
 * A span of an input text. Start and end are both inclusive (see
 * AbstractTokenItem.toCharArray); they are character offsets or, where a component returns
 * token positions, token indices.
 */
public abstract class TextItem {

	private int start;
	private int end;

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * The characters from start to end, both inclusive.
	 */
	public String getText(char[] inputText) {
		// The length is end - start + 1 because end is inclusive: start 4 and end 6 give 3
		// characters.
		return new String(inputText, start, end - start + 1);
	}

	public String getText(String inputText) {
		// substring excludes its end index, hence end + 1.
		return inputText.substring(start, end + 1);
	}
}
