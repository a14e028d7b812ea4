package it.jrc.lt.core.component.tokenizer;

import it.jrc.lt.core.textitem.TextItem;

public abstract class AbstractTokenItem extends TextItem {
	private boolean isWhitespace;

	/**
	 * Calls the abstract setType before subclass field initializers run, so a subclass must not
	 * give its type field an initializer, or the value set here is overwritten.
	 */
	protected AbstractTokenItem(int start, int end, boolean isWhitespace, byte type) {
		setStart(start);
		setEnd(end);
		if (isWhitespace) {
			setWhiteSpace();
		}
		setType(type);
	}
	protected AbstractTokenItem(int start, int end, byte type) {
		setStart(start);
		setEnd(end);
		setType(type);
		isWhitespace = false;
	}
	
	
	public abstract byte getType();
	
	protected abstract String getType(byte type);
	
	/**
	 * Returns the type of the token as a string.
	 * @return String representing the type of the token item.
	 */
	public String getTypeAsString() {
		return getType(getType());	
	}
	
	protected abstract void setType(byte type);
	
	public boolean isWhiteSpace() {
		return isWhitespace;
	}
	
	protected void setWhiteSpace() {
		isWhitespace = true;
	}
	
	/**
	 * Returns a character array representation of the current token item. The 
	 * array is obtained by extracting from <b>inputText</b> the characters 
	 * located between start and end of the current token item. 
	 * @param inputText - the input text used to obtain the current token item.
	 * @return char array representing the current token item.
	 */
	public char[] toCharArray(char[] inputText) {
		int start = getStart();
		// End is inclusive: start 3 and end 5 copy three characters.
		int len = getEnd()-start+1;
		char[] temp = new char[len];
		for (int i = 0; i < len; i++) {
			temp[i] = inputText[start+i];
		}
		return temp;
	}

}
