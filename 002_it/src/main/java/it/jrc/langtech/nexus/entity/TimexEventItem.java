package it.jrc.langtech.nexus.entity;

import it.jrc.langtech.timex.GenericTimexItem;

/**
 * A normalized time expression found in a document, as an item of the extraction.
 */
public class TimexEventItem extends EventItem {

	private GenericTimexItem timex;

	public TimexEventItem(GenericTimexItem timex) {
		// The span and text are copied at construction, so later expelSignal calls on the timex do
		// not change them.
		super(timex.getPosFrom(), timex.getPosTo(), timex.getMatch());
		this.timex = timex;
	}

	public GenericTimexItem getTimexItem() {
		return timex;
	}
}
