package it.jrc.lt.regexpfs;

/**
 * Token literal values and constants.
 */
public interface regexp_parserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 1;
  /** RegularExpression Id. */
  int LEFTBRACKET = 10;
  /** RegularExpression Id. */
  int RIGHTBRACKET = 11;
  /** RegularExpression Id. */
  int LEFTANGLEBRACKET = 12;
  /** RegularExpression Id. */
  int RIGHTANGLEBRACKET = 13;
  /** RegularExpression Id. */
  int LEFTROUND = 14;
  /** RegularExpression Id. */
  int RIGHTROUND = 15;
  /** RegularExpression Id. */
  int LEFTCURLY = 16;
  /** RegularExpression Id. */
  int RIGHTCURLY = 17;
  /** RegularExpression Id. */
  int DEFINED_AS = 18;
  /** RegularExpression Id. */
  int RULE_DEFINED_AS = 19;
  /** RegularExpression Id. */
  int ARROW = 20;
  /** RegularExpression Id. */
  int COMMA = 21;
  /** RegularExpression Id. */
  int COLON = 22;
  /** RegularExpression Id. */
  int AND = 23;
  /** RegularExpression Id. */
  int DOT = 24;
  /** RegularExpression Id. */
  int IDENTIFIER = 25;
  /** RegularExpression Id. */
  int INTEGER = 26;
  /** RegularExpression Id. */
  int LETTER = 27;
  /** RegularExpression Id. */
  int ALL_LETTER = 28;
  /** RegularExpression Id. */
  int NONZERO_DIGIT = 29;
  /** RegularExpression Id. */
  int DIGIT = 30;
  /** RegularExpression Id. */
  int SPECIAL = 31;
  /** RegularExpression Id. */
  int VARIABLE = 32;
  /** RegularExpression Id. */
  int TYPE_DEF = 33;
  /** RegularExpression Id. */
  int PATTERN_DEF = 34;
  /** RegularExpression Id. */
  int PATTERN_DEF_END = 35;
  /** RegularExpression Id. */
  int COMPONENTS_DEF = 36;
  /** RegularExpression Id. */
  int SEARCH_MODE_DEF = 37;
  /** RegularExpression Id. */
  int SETTINGS_DEF = 38;
  /** RegularExpression Id. */
  int OUTPUT_TYPE_DEF = 39;
  /** RegularExpression Id. */
  int VALUE = 40;
  /** RegularExpression Id. */
  int DISJ = 41;
  /** RegularExpression Id. */
  int PLUS = 42;
  /** RegularExpression Id. */
  int STAR = 43;
  /** RegularExpression Id. */
  int ZERO_ONE = 44;
  /** RegularExpression Id. */
  int STRING = 45;
  /** RegularExpression Id. */
  int MODULE_NAME = 46;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_COMMENT = 1;

  /** Literal token values. */
  String[] tokenImage = {
          "<EOF>",
          "<SINGLE_LINE_COMMENT>",
          "\" \"",
          "\"\\r\"",
          "\"\\t\"",
          "\"\\n\"",
          "\"\\r\\t\"",
          "\"/*\"",
          "\"*/\"",
          "<token of kind 9>",
          "\"[\"",
          "\"]\"",
          "\"<\"",
          "\">\"",
          "\"(\"",
          "\")\"",
          "\"{\"",
          "\"}\"",
          "\":=\"",
          "\":>\"",
          "\"->\"",
          "\",\"",
          "\":\"",
          "\"&\"",
          "\".\"",
          "<IDENTIFIER>",
          "<INTEGER>",
          "<LETTER>",
          "<ALL_LETTER>",
          "<NONZERO_DIGIT>",
          "<DIGIT>",
          "<SPECIAL>",
          "<VARIABLE>",
          "\"TYPES:\"",
          "\"PATTERNS:\"",
          "\"END_PATTERNS:\"",
          "\"MODULES:\"",
          "\"SEARCH_MODE:\"",
          "\"SETTINGS:\"",
          "\"OUTPUT:\"",
          "<VALUE>",
          "\"|\"",
          "\"+\"",
          "\"*\"",
          "\"?\"",
          "<STRING>",
          "<MODULE_NAME>",
  };

}
