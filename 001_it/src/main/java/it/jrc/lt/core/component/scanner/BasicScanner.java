/*
 * Cuts a text into one item per char. scan asks getCharType for the coarse type and
 * getUnicodeCategory for the subtype name, and wraps both in a BasicScannerItem spanning just that
 * position. As a Component, its only state is its name: initialize takes it from the mandatory
 * Name compilation feature, and writeToStream and readFromStream store it through DataStream. It
 * has no deployment features.
 */
package it.jrc.lt.core.component.scanner;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import selritor.util.functions.DataStream;

/**
 * Scans a text into one item per character. The type of an item is its CharType, derived from
 * the Unicode general category of the character; the subtype is that general category itself.
 * Whitespace control characters (tab, line feed, ...) count as OTHER_SEPARATOR.
 */
public final class BasicScanner extends AbstractScanner {

	/**
	 * getCode is the ordinal, so inserting or reordering constants changes the codes that callers
	 * use as array indices.
	 */
	public enum CharType {
		UPPERCASE_LETTER, LOWERCASE_LETTER, TITLECASE_LETTER, OTHER_LETTER,
		LATIN_DIGIT, OTHER_DIGIT, NUMBER,
		CURRENCY_SYMBOL, MATH_SYMBOL, MODIFIER_SYMBOL, OTHER_SYMBOL,
		CONNECTOR_PUNCTUATION, DASH_PUNCTUATION, CLOSE_PUNCTUATION, OPEN_PUNCTUATION,
		INITIAL_QUOTE_PUNCTUATION, FINAL_QUOTE_PUNCTUATION, OTHER_PUNCTUATION,
		SPACE_SEPARATOR, OTHER_SEPARATOR,
		OTHER;

		/**
		 * There are 21 constants, so the codes run from 0 to 20 and fit in a byte; OTHER gives 20.
		 */
		public byte getCode() {
			return (byte) ordinal();
		}

		public String getName() {
			// Lowercases the constant name, so LATIN_DIGIT gives "latin_digit".
			return name().toLowerCase();
		}
	}

	private static final String defaultName = "DefaultBasicScanner";
	/**
	 * Prefix for this class's log messages, "[BasicScanner] ".
	 */
	private static final transient String className = "[" + BasicScanner.class.getSimpleName() + "] ";

	protected BasicScanner() {
		super();
		// Setting the default name here makes hasBeenInitialized true for a fresh scanner before
		// any configuration is read.
		name = defaultName;
	}

	/**
	 * Maps a character to its CharType.
	 */
	static CharType getCharType(char c) {
		switch (Character.getType(c)) {
		case Character.UPPERCASE_LETTER: return CharType.UPPERCASE_LETTER;
		case Character.LOWERCASE_LETTER: return CharType.LOWERCASE_LETTER;
		case Character.TITLECASE_LETTER: return CharType.TITLECASE_LETTER;
		// Modifier letters share OTHER_LETTER; only the subtype from getUnicodeCategory keeps them
		// apart.
		case Character.MODIFIER_LETTER:
		case Character.OTHER_LETTER: return CharType.OTHER_LETTER;
		// Only ASCII '0'..'9' are LATIN_DIGIT; any other decimal digit, such as U+0663, is
		// OTHER_DIGIT.
		case Character.DECIMAL_DIGIT_NUMBER: return (c >= '0' && c <= '9') ? CharType.LATIN_DIGIT : CharType.OTHER_DIGIT;
		case Character.LETTER_NUMBER:
		case Character.OTHER_NUMBER: return CharType.NUMBER;
		case Character.CURRENCY_SYMBOL: return CharType.CURRENCY_SYMBOL;
		case Character.MATH_SYMBOL: return CharType.MATH_SYMBOL;
		case Character.MODIFIER_SYMBOL: return CharType.MODIFIER_SYMBOL;
		case Character.OTHER_SYMBOL: return CharType.OTHER_SYMBOL;
		case Character.CONNECTOR_PUNCTUATION: return CharType.CONNECTOR_PUNCTUATION;
		case Character.DASH_PUNCTUATION: return CharType.DASH_PUNCTUATION;
		// Java's END_PUNCTUATION and START_PUNCTUATION are the close and open brackets, e.g. ')'
		// and '('.
		case Character.END_PUNCTUATION: return CharType.CLOSE_PUNCTUATION;
		case Character.START_PUNCTUATION: return CharType.OPEN_PUNCTUATION;
		case Character.INITIAL_QUOTE_PUNCTUATION: return CharType.INITIAL_QUOTE_PUNCTUATION;
		case Character.FINAL_QUOTE_PUNCTUATION: return CharType.FINAL_QUOTE_PUNCTUATION;
		case Character.OTHER_PUNCTUATION: return CharType.OTHER_PUNCTUATION;
		case Character.SPACE_SEPARATOR: return CharType.SPACE_SEPARATOR;
		case Character.LINE_SEPARATOR:
		case Character.PARAGRAPH_SEPARATOR: return CharType.OTHER_SEPARATOR;
		// Control, format, private-use, surrogate, mark and unassigned chars end here. Tab, line
		// feed and carriage return pass isWhitespace and become OTHER_SEPARATOR, while U+0000
		// becomes OTHER.
		default: return Character.isWhitespace(c) ? CharType.OTHER_SEPARATOR : CharType.OTHER;
		}
	}

	/**
	 * The Unicode general category of a character, e.g. "modifier_letter" or "control".
	 */
	static String getUnicodeCategory(char c) {
		// Each char is taken alone, so both halves of a supplementary character give "surrogate",
		// and getCharType gives OTHER for them.
		switch (Character.getType(c)) {
		case Character.UPPERCASE_LETTER: return "uppercase_letter";
		case Character.LOWERCASE_LETTER: return "lowercase_letter";
		case Character.TITLECASE_LETTER: return "titlecase_letter";
		case Character.MODIFIER_LETTER: return "modifier_letter";
		case Character.OTHER_LETTER: return "other_letter";
		case Character.DECIMAL_DIGIT_NUMBER: return "decimal_digit_number";
		case Character.LETTER_NUMBER: return "letter_number";
		case Character.OTHER_NUMBER: return "other_number";
		case Character.CURRENCY_SYMBOL: return "currency_symbol";
		case Character.MATH_SYMBOL: return "math_symbol";
		case Character.MODIFIER_SYMBOL: return "modifier_symbol";
		case Character.OTHER_SYMBOL: return "other_symbol";
		case Character.CONNECTOR_PUNCTUATION: return "connector_punctuation";
		case Character.DASH_PUNCTUATION: return "dash_punctuation";
		case Character.END_PUNCTUATION: return "end_punctuation";
		case Character.START_PUNCTUATION: return "start_punctuation";
		case Character.INITIAL_QUOTE_PUNCTUATION: return "initial_quote_punctuation";
		case Character.FINAL_QUOTE_PUNCTUATION: return "final_quote_punctuation";
		case Character.OTHER_PUNCTUATION: return "other_punctuation";
		case Character.SPACE_SEPARATOR: return "space_separator";
		case Character.LINE_SEPARATOR: return "line_separator";
		case Character.PARAGRAPH_SEPARATOR: return "paragraph_separator";
		case Character.CONTROL: return "control";
		case Character.FORMAT: return "format";
		case Character.PRIVATE_USE: return "private_use";
		case Character.SURROGATE: return "surrogate";
		// The mark categories (non-spacing, enclosing and combining spacing) are not listed, so
		// they also give "unassigned".
		default: return "unassigned";
		}
	}

	private static final class BasicScannerItem extends AbstractScannerItem {
		private final CharType type;
		private final String subType;

		/**
		 * Start and end are the same index because item ends are inclusive, so each item covers
		 * exactly one char.
		 */
		BasicScannerItem(int position, CharType type, String subType) {
			super(position, position);
			this.type = type;
			this.subType = subType;
		}

		@Override
		public byte getType() {
			return type.getCode();
		}

		@Override
		public String getTypeAsString() {
			return type.getName();
		}

		@Override
		public String getSubTypeAsString() {
			return subType;
		}
	}

	@Override
	public ArrayList<AbstractScannerItem> scan(char[] inputText) {
		int len = inputText.length;
		// The capacity is len because exactly one item is added per char. An empty array gives an
		// empty list, and a null array throws NullPointerException.
		ArrayList<AbstractScannerItem> result = new ArrayList<AbstractScannerItem>(len);
		for (int i = 0; i < len; i++) {
			char c = inputText[i];
			result.add(new BasicScannerItem(i, getCharType(c), getUnicodeCategory(c)));
		}
		return result;
	}

	@Override
	public boolean hasBeenInitialized() {
		// True whenever a name is set, including the default one from the constructor.
		return getName() != null;
	}

	@Override
	public void writeToStream(DataOutputStream out) throws IOException {
		// The resource holds this single string, so readFromStream must read exactly one string
		// back.
		DataStream.writeString(out, getName());
	}

	@Override
	public void readFromStream(DataInputStream in) throws IOException {
		setName(DataStream.readString(in));
	}

	private static final class CompilationFeatures {
		/**
		 * Because Name is mandatory, checkConfiguration reports it when it is missing instead of
		 * filling in the "" default. initialize still rejects an explicitly empty value such as
		 * "Name=".
		 */
		static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name", true, "");
		static final ConfigurationFeature[] FEATURES = { NAME };
	}

	@Override
	protected List<ConfigurationFeature> getCompilationFeatures() {
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	}

	private static final class DeploymentFeatures {
		/**
		 * With no features, applySettings fails only for a null configuration, and
		 * applySpecificSettings has nothing to set.
		 */
		static final ConfigurationFeature[] FEATURES = {};
	}

	@Override
	protected List<ConfigurationFeature> getDeploymentFeatures() {
		return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	}

	@Override
	protected boolean initialize(Configuration configuration) {
		String name = configuration.getFeature(CompilationFeatures.NAME.getName(), "");
		if (name.length() == 0) {
			return Component.loggerMessageAndReturn(className + "Missing feature: " + CompilationFeatures.NAME.getName());
		}
		setName(name);
		return true;
	}

	@Override
	protected void applySpecificSettings(Configuration configuration) {
	}
}
