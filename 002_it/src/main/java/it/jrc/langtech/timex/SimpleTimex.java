package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.InputFeatureStructure;

/**
 * A simple timex built from an [@link InputFeatureStructure],
 * keeping its start and end positions.
 *
 */
public class SimpleTimex {


	protected InputFeatureStructure fs;
	protected int posFrom;
	protected int posTo;

	public SimpleTimex(InputFeatureStructure fs){
		this.fs = fs;
		// Positions are copied from the structure once; later setPosFrom or setPosTo calls change
		// only these fields, not fs.
		this.posFrom = fs.getStart();
		this.posTo = fs.getEnd();
	}

	public InputFeatureStructure getFS(){
		return this.fs;
	}

	public int getPosFrom() {
		return posFrom;

	}
	public int getPosTo() {
		return posTo;

	}

	public void setPosFrom(int posFrom) {
		this.posFrom = posFrom;

	}

	public void setPosTo(int posTo) {
		this.posTo = posTo;

	}


}
