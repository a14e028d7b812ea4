/*
 * Chooses a language-specific step for a morphology by language name and falls back to one shared
 * do-nothing instance. MultextMorphology.findMatch calls process for a token the dictionary does
 * not contain, gathers any readings it adds to the list, and resumes from the position it returns.
 */
package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.component.gazetteer.GazetteerException;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

abstract class LanguageSpecificTreatment {

	/**
	 * Names must match exactly. A null or unknown name, an instance reporting itself
	 * uninitialized, or a GazetteerException during construction all yield nullTreatment, so this
	 * never returns null.
	 */
	static LanguageSpecificTreatment createInstance(String name, AbstractMorphology parent) {
		LanguageSpecificTreatment newInstance = null;
		if (name != null) {
			try {
				if (name.compareTo(Language.ENGLISH.getName()) == 0)
					newInstance = new EnglishSpecificTreatment(parent);
				if (name.compareTo(Language.ITALIAN.getName()) == 0)
					newInstance = new ItalianSpecificTreatment(parent);
				if (newInstance != null)
					if (!(newInstance.hasBeenInitialized()))
						newInstance = null;
			} catch (GazetteerException e) {
			}
		}
		return newInstance != null ? newInstance : nullTreatment;
	}

	abstract int process(final ArrayList<AbstractDisjunctionOfMorphologyItems> returnResult, final ArrayList<AbstractTokenItem> tokens,
			int position, final char[] text);
	
	public boolean isNull() {
		return false;
	}

	protected LanguageSpecificTreatment() {
	}

	protected abstract boolean hasBeenInitialized();

	/**
	 * This fallback adds no readings and returns position unchanged, so the caller's loop moves on
	 * by one token; isNull lets callers detect it.
	 */
	private static final LanguageSpecificTreatment nullTreatment = new LanguageSpecificTreatment() {
		@Override
		public boolean isNull(){
			return true;
		}
		@Override
		public int process(final ArrayList<AbstractDisjunctionOfMorphologyItems> returnResult,
				final ArrayList<AbstractTokenItem> tokens, int position,
				final char[] text) {
			return position;
		}
		@Override
		public boolean hasBeenInitialized() {
			return true;
		}
		
	};

}
