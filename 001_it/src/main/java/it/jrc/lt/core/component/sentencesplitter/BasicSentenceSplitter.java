package it.jrc.lt.core.component.sentencesplitter;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import selritor.util.functions.DataStream;
import selritor.util.functions.Files;

/**
 * Sentence splitter working on the tokens of a text. A token made of sentence-end markers (by
 * default . ! ?) ends a sentence, together with the end markers and closing characters (quotes,
 * brackets) directly attached to it, when whitespace or the end of the text follows. A lone "."
 * right after an abbreviation from the abbreviation list (e.g. "Dr") ends no sentence.
 * <p>
 * The compiled resource (.ssb) holds the name, the end markers, the closing characters and the
 * abbreviations.
 */
final class BasicSentenceSplitter extends AbstractSentenceSplitter {

	private String endMarkers = null;
	private String closingCharacters = null;
	private String[] abbreviations = null;
	private transient HashSet<String> abbreviationSet = null;

	/**
	 * Prefix for the log messages of this class.
	 */
	private static final transient String className = "[" + BasicSentenceSplitter.class.getSimpleName() + "] ";

	protected BasicSentenceSplitter() {
		super();
		// With no name, hasBeenInitialized stays false until initialize or readFromStream sets
		// one.
		name = null;
	}

	private final class BasicSentenceItem extends AbstractSentenceItem {
		BasicSentenceItem(int start, int end) {
			super(start, end);
		}
	}

	// ========================================= Write/Read ==========================================

	/**
	 * Field order must match readFromStream: name, end markers, closing characters, abbreviations.
	 */
	@Override
	public void writeToStream(DataOutputStream out) throws IOException {
		DataStream.writeString(out, getName());
		DataStream.writeString(out, endMarkers);
		DataStream.writeString(out, closingCharacters);
		DataStream.writeStringArray(out, abbreviations);
	}

	@Override
	public void readFromStream(DataInputStream in) throws IOException {
		setName(DataStream.readString(in));
		endMarkers = DataStream.readString(in);
		closingCharacters = DataStream.readString(in);
		// The abbreviations go into the stream, but the transient lookup set does not, so it is
		// rebuilt from them after reading.
		abbreviations = DataStream.readStringArray(in);
		abbreviationSet = new HashSet<String>(Arrays.asList(abbreviations));
	}

	@Override
	public boolean hasBeenInitialized() {
		// Checks the set rather than the array, because segment reads only the set.
		return getName() != null && endMarkers != null && closingCharacters != null && abbreviationSet != null;
	}

	// ====================================== Configuration ==========================================

	private static final class CompilationFeatures {
		static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name", true, "");
		static final ConfigurationFeature ABBREVIATION_FILE = ConfigurationFeature.createFeature("AbbreviationFile", true, "");
		static final ConfigurationFeature END_MARKERS = ConfigurationFeature.createFeature("SentenceEndMarkers", false, ".!?");
		static final ConfigurationFeature CLOSING_CHARACTERS = ConfigurationFeature.createFeature("ClosingCharacters", false, "\"')]\u00bb\u201d\u2019");
		static final ConfigurationFeature CHARACTERSET = ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8");
		static final ConfigurationFeature[] FEATURES = { NAME, ABBREVIATION_FILE, END_MARKERS, CLOSING_CHARACTERS, CHARACTERSET };
	}

	@Override
	protected List<ConfigurationFeature> getCompilationFeatures() {
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	}

	private static final class DeploymentFeatures {
		static final ConfigurationFeature OUTPUT_TOKEN_POSITIONS = ConfigurationFeature.createFeature("OutputTokenPositions", false, "true");
		static final ConfigurationFeature[] FEATURES = { OUTPUT_TOKEN_POSITIONS };
	}

	@Override
	protected List<ConfigurationFeature> getDeploymentFeatures() {
		return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	}

	@Override
	protected void applySpecificSettings(Configuration configuration) {
		// Only the exact string "false" switches to character offsets.
		if (configuration.getFeature(DeploymentFeatures.OUTPUT_TOKEN_POSITIONS.getName()).compareTo("false") == 0)
			switchOffReturningTokenPositions();
	}

	/**
	 * Reads the abbreviation file: one abbreviation per line, without its final dot; lines starting
	 * with '#' and empty lines are skipped (lines are trimmed).
	 */
	@Override
	protected boolean initialize(Configuration configuration) {
		String abbreviationFile = configuration.getFeature(CompilationFeatures.ABBREVIATION_FILE.getName());
		try {
			Component.loggerMessage(className + "Reading abbreviations from: " + abbreviationFile);
			// Abbreviations are read first. If reading fails, the method returns before the end
			// markers, closing characters or name are touched.
			abbreviations = Files.FileToStringArray(abbreviationFile, '#',
					configuration.getFeature(CompilationFeatures.CHARACTERSET.getName()));
		} catch (Exception e) {
			return Component.loggerMessageAndReturn(className + "Could not read the abbreviations: " + e);
		}
		// Lookups are exact and case-sensitive, so "dr" does not match an entry "Dr".
		abbreviationSet = new HashSet<String>(Arrays.asList(abbreviations));
		endMarkers = configuration.getFeature(CompilationFeatures.END_MARKERS.getName());
		closingCharacters = configuration.getFeature(CompilationFeatures.CLOSING_CHARACTERS.getName());
		setName(configuration.getFeature(CompilationFeatures.NAME.getName()));
		return true;
	}

	// ========================================= Splitting ===========================================

	private static boolean consistsOf(String text, AbstractTokenItem token, String characters) {
		// Both bounds are inclusive character offsets into text, so the token's last character is
		// checked too.
		for (int i = token.getStart(); i <= token.getEnd(); i++) {
			if (characters.indexOf(text.charAt(i)) < 0)
				return false;
		}
		return true;
	}

	private static boolean adjacent(AbstractTokenItem left, AbstractTokenItem right) {
		// True when no character lies between the tokens: "end" at 0-2 and "." at 3-3 gives 2 + 1
		// == 3.
		return left.getEnd() + 1 == right.getStart();
	}

	private static int nextNonWhitespace(ArrayList<AbstractTokenItem> tokens, int i) {
		// Returns tokens.size() when only whitespace follows, so callers must check it against the
		// size.
		i++;
		while (i < tokens.size() && tokens.get(i).isWhiteSpace())
			i++;
		return i;
	}

	/**
	 * True when the token is a single "." whose word before it (back to the previous whitespace,
	 * leading punctuation dropped) is an abbreviation.
	 */
	private boolean followsAbbreviation(String text, AbstractTokenItem token) {
		if (token.getStart() != token.getEnd() || text.charAt(token.getStart()) != '.')
			return false;
		// Example: in "(Dr." the walk back stops at the whitespace before "(", the "(" is skipped,
		// and "Dr" is looked up. In "e.g." the word looked up is "e.g".
		int begin = token.getStart();
		while (begin > 0 && !Character.isWhitespace(text.charAt(begin - 1)))
			begin--;
		while (begin < token.getStart() && !Character.isLetterOrDigit(text.charAt(begin)))
			begin++;
		// begin == token start means no letter or digit precedes the dot, so there is nothing to
		// look up.
		return begin < token.getStart() && abbreviationSet.contains(text.substring(begin, token.getStart()));
	}

	private void addSentence(ArrayList<AbstractSentenceItem> result, ArrayList<AbstractTokenItem> tokens, int first, int last) {
		// Token mode stores list indices. Otherwise the span runs from the first token's start to
		// the last token's end, both inclusive.
		if (producesTokenPositions())
			result.add(new BasicSentenceItem(first, last));
		else
			result.add(new BasicSentenceItem(tokens.get(first).getStart(), tokens.get(last).getEnd()));
	}

	@Override
	public ArrayList<AbstractSentenceItem> segment(String text, ArrayList<AbstractTokenItem> tokens) {
		ArrayList<AbstractSentenceItem> result = new ArrayList<AbstractSentenceItem>();
		int numTokens = tokens.size();
		// -1 means no sentence is open, so leading whitespace tokens never start a sentence.
		int first = -1;
		int lastNonWhitespace = -1;
		for (int i = 0; i < numTokens; i++) {
			AbstractTokenItem token = tokens.get(i);
			if (token.isWhiteSpace())
				continue;
			// The first non-whitespace token after a closed sentence opens the next one.
			if (first == -1)
				first = i;
			lastNonWhitespace = i;
			if (!consistsOf(text, token, endMarkers))
				continue;
			// take in the end markers and closing characters attached to this one
			int last = i;
			int next = nextNonWhitespace(tokens, i);
			// Absorbed tokens must touch each other: in `"Stop."` followed by a space, the "."
			// takes in the closing quote, while `. "` with a space between does not.
			while (next < numTokens && adjacent(tokens.get(last), tokens.get(next))
					&& (consistsOf(text, tokens.get(next), endMarkers) || consistsOf(text, tokens.get(next), closingCharacters))) {
				last = next;
				next = nextNonWhitespace(tokens, next);
			}
			// Absorbed tokens are never whitespace, so the last of them is the last non-whitespace
			// token seen.
			lastNonWhitespace = last;
			int current = i;
			// Skips the absorbed tokens; the loop's i++ then moves past them.
			i = last;
			// a marker inside a word ("3.5", "www.example.org") or after an abbreviation ends nothing
			if (next < numTokens && adjacent(tokens.get(last), tokens.get(next)))
				continue;
			// The abbreviation check applies only to a bare ".". With "Dr.)" the ")" is absorbed,
			// so last differs from current and the sentence ends.
			if (last == current && followsAbbreviation(text, token))
				continue;
			// Example: "Hi. Dr. X left!" gives tokens 0-1 and 3-9 (character offsets 0-2 and
			// 4-14). The "." after "Dr" ends nothing.
			addSentence(result, tokens, first, last);
			first = -1;
		}
		// Text after the last end marker still forms a sentence, ending at its last non-whitespace
		// token. An empty or all-whitespace token list gives an empty result.
		if (first != -1)
			addSentence(result, tokens, first, lastNonWhitespace);
		return result;
	}
}
