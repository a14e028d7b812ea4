/*
 * Keeps documents in the order they were added and hands them out by zero-based index.
 */
package it.jrc.langtech;

import java.util.ArrayList;

/**
 * A group of documents read together.
 */
public class DocumentCluster {

	private ArrayList<AbstractDocument> docs;

	public DocumentCluster() {
		docs = new ArrayList<AbstractDocument>();
	}

	public DocumentCluster(int size) {
		docs = new ArrayList<AbstractDocument>(size);
	}

	public void addDoc(AbstractDocument doc) {
		docs.add(doc);
	}

	public int getNumDoc() {
		return docs.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for any i outside 0 to getNumDoc() minus 1, as
	 * ArrayList.get does.
	 */
	public AbstractDocument getDoc(int i) {
		return docs.get(i);
	}
}
