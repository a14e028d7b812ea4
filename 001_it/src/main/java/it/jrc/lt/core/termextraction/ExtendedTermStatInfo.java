package it.jrc.lt.core.termextraction;

/**
 * When processing a complex structure, it may be useful to define statistical information 
 * which extends the information in TermStatInfo.
 * @see {@link TermStatInfo}
 */
public class ExtendedTermStatInfo extends TermStatInfo {

	/** 
	 * Number of tokens, i.e. the number of units separated by a white space that may occur in a term
	 */
	private int numTokens;
	
	/**
	 * Index which may be used to weight the final term's position
	 */
	private int positionIndex;
	
	/**
	 * pIndex is the starting position index. KP-Miner passes the region number of the term's first
	 * occurrence.
	 */
	public ExtendedTermStatInfo(int freq, int docFreq, int numTokens, int pIndex) {
		super(freq, docFreq);
		this.numTokens = numTokens;
		this.positionIndex = pIndex;
	}
	
	/**
	 * Returns the number of tokens of the associated term
	 * @return number of tokens
	 */
	public int getNumTokens() {
		return this.numTokens;
	}
	
	/**
	 * Returns the position index of the associated term
	 * @return position index
	 */
	public int getPositionIndex() {
		return this.positionIndex;
	}

	/**
	 * Set the positionIndex information
	 * @param n the new position index information
	 */
	public void setPositionIndex(int n) {
		this.positionIndex = n;
	}

	/**
	 * Increase the positionIndex information by a value n
	 * @param n a value to increase the positionIndex attribute
	 */
	public void incrementPositionIndex(int n) {
		// KP-Miner adds the region number once for each later document containing the term, so
		// this becomes a sum of first-occurrence regions.
		this.positionIndex += n;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("tf:");
		// Output looks like "tf:<super> numTokens:2 positionIndex:5".
		sb.append(super.toString()).append(" numTokens:").append(numTokens).append(" positionIndex:").append(positionIndex);

		return sb.toString();
	}

}
