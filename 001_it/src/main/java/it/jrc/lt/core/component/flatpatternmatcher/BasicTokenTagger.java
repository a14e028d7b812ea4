package it.jrc.lt.core.component.flatpatternmatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import selritor.util.arraylist.StringArrayList;

/**
 * Tags a token with every class whose regular expression matches the whole token. The settings
 * file (UTF-8, '#' starts a comment line) has one line per class, {@code [Class]<TAB>regex}, and
 * may name the class of whitespace tokens with a line {@code @whitespace<TAB>[Class]}.
 */
final class BasicTokenTagger extends TokenTagger {

	private static final String WHITESPACE_KEY = "@whitespace";

	/**
	 * Parallel lists: the class at index i belongs to the pattern at index i.
	 */
	private final ArrayList<String> classes = new ArrayList<String>();
	private final ArrayList<Pattern> patterns = new ArrayList<Pattern>();
	private String whitespaceTag = "[WHITESPACE]";

	BasicTokenTagger() {
	}

	@Override
	public boolean initialize(String file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return false;
		}
		for (String line : lines) {
			if (line.trim().startsWith("#"))
				continue;
			// Runs of tabs count as one separator, so a regex cannot contain a tab.
			StringTokenizer st = new StringTokenizer(line, "\t");
			// Only an empty or tab-only line is skipped; a line of spaces is a single token and
			// fails the next check.
			if (st.countTokens() == 0)
				continue;
			if (st.countTokens() != 2)
				return false;
			String name = st.nextToken().trim();
			String value = st.nextToken();
			if (name.compareTo(WHITESPACE_KEY) == 0) {
				whitespaceTag = value.trim();
				continue;
			}
			// The class is added only after its regex compiles, so a bad regex adds to neither
			// list.
			try {
				patterns.add(Pattern.compile(value));
			} catch (PatternSyntaxException e) {
				return false;
			}
			classes.add(name);
		}
		return true;
	}

	/**
	 * matches() needs the whole token to match, not only a part of it.
	 */
	@Override
	public StringArrayList tagToken(String token) {
		StringArrayList result = new StringArrayList(4);
		for (int i = 0, len = patterns.size(); i < len; i++)
			if (patterns.get(i).matcher(token).matches())
				result.add(classes.get(i));
		return result;
	}

	@Override
	public String tagForWhiteSpaceToken() {
		return whitespaceTag;
	}
}
