/*
 * Converts one temporal match into an "emm:timex" element with type and pos attributes, any extra
 * attributes, and the matched text as its value.
 */
package it.jrc.nerone.timexmatcher;

import it.jrc.nerone.NerResult;
import it.jrc.rss.SimpleElement;

import java.util.Map;

public class TimexResult extends NerResult {

	@Override
	public SimpleElement toSimpleElement() {		
		SimpleElement element = new SimpleElement("emm:timex");
		element.addAttribute("type", this.type);
		element.addAttribute("pos", this.pos);
		// An extra attribute is set only if the element has no non-empty, non-"null" value under
		// that key, so an extra "type" or "pos" does not overwrite the ones already set.
		if(!additionalAttributes.isEmpty()){
			for (Map.Entry<String, String> e : additionalAttributes.entrySet()) {
				String addittionalAttribute = element.getAttributeValue(e.getKey());
				if(addittionalAttribute == null || addittionalAttribute.isEmpty() || addittionalAttribute.equals("null")){
					element.setAttribute(e.getKey(), e.getValue());
				}				
			}
		}
		element.setValue(this.match);
		return element;
	}
	
}
