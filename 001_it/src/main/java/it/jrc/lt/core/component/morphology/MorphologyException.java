/*
 * A checked exception carrying only a message; setLanguage throws it for a bad language code.
 */
package it.jrc.lt.core.component.morphology;

public class MorphologyException extends Exception {

	private static final long serialVersionUID = 1L;

	public MorphologyException(String m) {
		super(m);
	}
}
