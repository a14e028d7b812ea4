package it.jrc.langtech.nexus.itemextractors;

import it.jrc.langtech.nexus.ItemExtractor;
import it.jrc.langtech.nexus.entity.EventItem;
import it.jrc.langtech.nexus.entity.EventMention;
import it.jrc.langtech.nexus.entity.ProcessedDocument;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.ArrayList;

/**
 * Extracts event mentions with a grammar: every match the grammar finds in the content of the
 * document becomes an EventMention holding the match's span in the content and the match's type
 * name and attribute values.
 */
public class PatternExtendedItemExtractor extends ItemExtractor {

	private GrammarInterpreter grammar;

	public PatternExtendedItemExtractor(GrammarInterpreter grammar) {
		this.grammar = grammar;
	}

	@Override
	public ArrayList<EventItem> extractItems(ProcessedDocument pd) throws Exception {
		ArrayList<EventItem> result = new ArrayList<EventItem>();
		String content = pd.getContent();
		// A null or empty content returns an empty list without calling the grammar.
		if (content == null || content.isEmpty())
			return result;
		InputFSDArrayList matches = grammar.applyOnText(content.toCharArray());
		for (int k = 0; k < matches.size(); k++) {
			for (int j = 0; j < matches.get(k).getLen(); j++) {
				InputFeatureStructure fs = matches.get(k).getFeatureStructure(j);
				// One slot more than the attributes: slot 0 holds the type name, as EventMention
				// expects.
				String[] values = new String[fs.getLen() + 1];
				values[0] = grammar.getTypeName(fs.getType());
				for (int l = 0; l < fs.getLen(); l++)
					values[l + 1] = fs.getValue(l);
				// getEnd is inclusive, hence the + 1: a match from 3 to 7 covers five characters.
				result.add(new EventMention(fs.getStart(), fs.getEnd(),
						content.substring(fs.getStart(), fs.getEnd() + 1), values));
			}
		}
		return result;
	}
}
