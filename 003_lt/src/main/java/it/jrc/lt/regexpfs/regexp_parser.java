/*
 * Reads the whole input into one string, turns it into a token list that always ends with an EOF
 * token, then parses it by recursive descent, moving a single cursor over that list. The tokens
 * and the cursor are the only state, and the constructor fills the tokens before any parse method
 * runs. TypesFile, PrioritiesFile and GrammarFile are the entry points, each for one kind of file,
 * and each demands EOF once its last item is read. Rule, Expression, Concatenation, Term and
 * Element build the nested ParseNode tree of a rule's left side, and Action, Call and Arguments
 * build its right side. Every error becomes a ParseException naming the line and column.
 */
package it.jrc.lt.regexpfs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Parser of the three kinds of grammar source files, over the tokens of regexp_parserConstants:
 * the types file (TYPES:), a grammar file (SETTINGS: and PATTERNS: ... END_PATTERNS:) and a
 * priorities file. It builds the syntax tree (ReefsGrammarType, Components, Rule with its
 * LeftHandSide parse tree and RightHandSide actions, RulePriority).
 */
public class regexp_parser implements regexp_parserConstants
{
	/** A token: its kind (one of the constants), its text and where it starts. */
	public static class Token
	{
		/**
		 * One of the token-kind constants, set by tokenize.
		 */
		public int kind;
		/**
		 * Source text of the token, except for a VALUE, whose image is the unescaped value wrapped
		 * in double quotes, and EOF, whose image is "<EOF>".
		 */
		public String image;
		/**
		 * 1-based line and column of the token's first character; a tab counts as one column.
		 */
		public int beginLine;
		public int beginColumn;

		public String toString()
		{
			return image;
		}
	}

	/** Thrown on a lexical or syntax error; the message tells what was found where. */
	public static class ParseException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ParseException(String message)
		{
			super(message);
		}
	}

	/**
	 * Filled once by tokenize; the last element is always the EOF token, and peek relies on that.
	 */
	private final ArrayList<Token> tokens = new ArrayList<Token>();
	/**
	 * Index of the next unread token; next never moves it past the EOF token.
	 */
	private int pos = 0;

	/**
	 * The input is read to the end and tokenized here, so a lexical error is thrown before any
	 * parse method can run; the caller keeps ownership of the reader.
	 */
	public regexp_parser(Reader in) throws IOException, ParseException
	{
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			sb.append(buf, 0, n);
		tokenize(sb.toString());
	}

	public static regexp_parser fromFile(String fileName, String encoding) throws IOException, ParseException
	{
		// The finally block closes the file whether tokenizing succeeds or throws.
		Reader r = new InputStreamReader(new FileInputStream(fileName), encoding);
		try {
			return new regexp_parser(r);
		} finally {
			r.close();
		}
	}

	// ------------------------------------------------------------------ lexer

	private static final String[] KEYWORDS = { "TYPES", "PATTERNS", "END_PATTERNS", "MODULES", "SEARCH_MODE",
		"SETTINGS", "OUTPUT" };
	/**
	 * Parallel to KEYWORDS: the word at index k gets the kind at index k, so both arrays must keep
	 * the same order and length.
	 */
	private static final int[] KEYWORD_KINDS = { TYPE_DEF, PATTERN_DEF, PATTERN_DEF_END, COMPONENTS_DEF,
		SEARCH_MODE_DEF, SETTINGS_DEF, OUTPUT_TYPE_DEF };

	private static boolean isWordChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * Walks the text once, tracking line and column, and skips whitespace, a byte-order mark and
	 * both comment styles. Two-character operators are tried before single characters, so ":=" is
	 * never read as COLON followed by something else.
	 */
	private void tokenize(String s) throws ParseException
	{
		int i = 0, line = 1, col = 1;
		int len = s.length();
		while (i < len) {
			char c = s.charAt(i);
			if (c == '\n') { i++; line++; col = 1; continue; }
			if (c == ' ' || c == '\t' || c == '\r' || c == '\f' || c == '\ufeff') { i++; col++; continue; }
			// A line comment stops before the newline, which the next pass counts as a new line.
			if (c == '/' && i + 1 < len && s.charAt(i + 1) == '/') {
				while (i < len && s.charAt(i) != '\n') { i++; col++; }
				continue;
			}
			if (c == '/' && i + 1 < len && s.charAt(i + 1) == '*') {
				int startLine = line, startCol = col;
				i += 2; col += 2;
				while (i < len && !(s.charAt(i) == '*' && i + 1 < len && s.charAt(i + 1) == '/')) {
					if (s.charAt(i) == '\n') { line++; col = 1; } else col++;
					i++;
				}
				// An unterminated block comment is reported at the position where it opened.
				if (i >= len)
					throw new ParseException("Unterminated comment at line " + startLine + ", column " + startCol);
				i += 2; col += 2;
				continue;
			}
			Token t = new Token();
			t.beginLine = line;
			t.beginColumn = col;
			int start = i;
			// Empty on the last character, so a final single-character token still falls through
			// to the later checks.
			String two = i + 1 < len ? s.substring(i, i + 2) : "";
			if (two.equals(":=")) { t.kind = DEFINED_AS; i += 2; }
			else if (two.equals(":>")) { t.kind = RULE_DEFINED_AS; i += 2; }
			else if (two.equals("->")) { t.kind = ARROW; i += 2; }
			else if ("[]<>(){},:&.|+*?".indexOf(c) >= 0) {
				// The position of c in the character string picks the kind at the same index. Both
				// hold 16 entries in matching order; for example ':' at index 9 gives COLON.
				t.kind = new int[] { LEFTBRACKET, RIGHTBRACKET, LEFTANGLEBRACKET, RIGHTANGLEBRACKET, LEFTROUND,
					RIGHTROUND, LEFTCURLY, RIGHTCURLY, COMMA, COLON, AND, DOT, DISJ, PLUS, STAR, ZERO_ONE }
					["[]<>(){},:&.|+*?".indexOf(c)];
				i++;
			}
			else if (c == '"') {
				// a value keeps its quotes; \" and \\ stand for " and \
				StringBuilder v = new StringBuilder("\"");
				i++;
				// A value must close on its own line. Only \" and \\ are unescaped, so the source
				// "a\"b" gives the image "a"b" in quotes, while \n stays a backslash followed by
				// n.
				while (i < len && s.charAt(i) != '"' && s.charAt(i) != '\n') {
					if (s.charAt(i) == '\\' && i + 1 < len && (s.charAt(i + 1) == '"' || s.charAt(i + 1) == '\\'))
						i++;
					v.append(s.charAt(i++));
				}
				// col has not yet moved for this token, so the error points at the opening quote.
				if (i >= len || s.charAt(i) != '"')
					throw new ParseException("Unterminated value at line " + line + ", column " + col);
				i++;
				v.append('"');
				t.kind = VALUE;
				t.image = v.toString();
			}
			else if (c == '#' && i + 1 < len && isWordChar(s.charAt(i + 1))) {
				// The image keeps the '#'. A '#' not followed by a word character falls through to
				// the lexical error.
				i++;
				while (i < len && isWordChar(s.charAt(i))) i++;
				t.kind = VARIABLE;
			}
			else if (isWordChar(c)) {
				// words: letters, digits and _, joined by - or . (a - or . must be followed by a
				// word character, so "a->" and "a." end the word before the - or .)
				boolean dotted = false;
				// A '-' or '.' joins only when a word character follows it. For example "a.b"
				// becomes one dotted word, "a-b" is one word, and in "a->" the word ends at "a".
				while (i < len) {
					char d = s.charAt(i);
					if (isWordChar(d)) i++;
					else if ((d == '-' || d == '.') && i + 1 < len && isWordChar(s.charAt(i + 1))) {
						dotted |= d == '.';
						i++;
					}
					else break;
				}
				String word = s.substring(start, i);
				t.kind = IDENTIFIER;
				// Order matters: all digits give INTEGER; a dotted word, or one starting with a
				// digit such as "2x", gives MODULE_NAME; only a plain identifier can become a
				// keyword.
				if (word.matches("[0-9]+"))
					t.kind = INTEGER;
				else if (dotted || !(Character.isLetter(c) || c == '_'))
					t.kind = MODULE_NAME;
				else if (i < len && s.charAt(i) == ':' && (i + 1 >= len || "=>".indexOf(s.charAt(i + 1)) < 0)) {
					for (int k = 0; k < KEYWORDS.length; k++)
						if (KEYWORDS[k].equals(word)) {
							t.kind = KEYWORD_KINDS[k];
							i++;
						}
				}
			}
			else
				throw new ParseException("Lexical error at line " + line + ", column " + col + ". Encountered: \""
					+ c + "\"");
			if (t.image == null)
				t.image = s.substring(start, i);
			// i - start covers the raw source characters, escapes included, so the column stays
			// right after a VALUE.
			col += i - start;
			tokens.add(t);
		}
		// The EOF token takes the final position, so errors at the end of the input still report a
		// line and column.
		Token eof = new Token();
		eof.kind = EOF;
		eof.image = "<EOF>";
		eof.beginLine = line;
		eof.beginColumn = col;
		tokens.add(eof);
	}

	// ------------------------------------------------------------------ helpers

	private Token peek(int k)
	{
		// An index past the end clamps to the last token, which is EOF, so lookahead never goes
		// out of bounds.
		int p = pos + k;
		return tokens.get(p < tokens.size() ? p : tokens.size() - 1);
	}

	private boolean at(int kind)
	{
		return peek(0).kind == kind;
	}

	/**
	 * Stays on EOF, so repeated reads at the end keep returning EOF.
	 */
	private Token next()
	{
		Token t = peek(0);
		if (t.kind != EOF)
			pos++;
		return t;
	}

	/**
	 * Consumes the token only if its kind is one of those given. Otherwise nothing moves and the
	 * error lists every allowed kind.
	 */
	private Token expect(int... kinds) throws ParseException
	{
		Token t = peek(0);
		for (int k : kinds)
			if (t.kind == k)
				return next();
		throw error(kinds);
	}

	private ParseException error(int... expected)
	{
		Token t = peek(0);
		StringBuilder sb = new StringBuilder();
		sb.append("Encountered \"").append(t.image).append("\" at line ").append(t.beginLine).append(", column ")
			.append(t.beginColumn).append(". Was expecting");
		sb.append(expected.length > 1 ? " one of: " : ": ");
		for (int i = 0; i < expected.length; i++)
			sb.append(i > 0 ? ", " : "").append(tokenImage[expected[i]]);
		return new ParseException(sb.toString());
	}

	// ------------------------------------------------------------------ types file

	/** TYPES: ( type := [ attribute, ... ] )* */
	public ArrayList<ReefsGrammarType> TypesFile() throws ParseException
	{
		ArrayList<ReefsGrammarType> types = new ArrayList<ReefsGrammarType>();
		expect(TYPE_DEF);
		// Only an IDENTIFIER starts a type entry. An empty "[]" gives an empty attribute list, and
		// a trailing comma is rejected because another IDENTIFIER is required after it.
		while (at(IDENTIFIER)) {
			Token name = next();
			ReefsGrammarType type = new ReefsGrammarType();
			type.setTypeName(name.image);
			type.setBeginLine(name.beginLine);
			type.setBeginColumn(name.beginColumn);
			expect(DEFINED_AS);
			expect(LEFTBRACKET);
			ArrayList<Attribute> attributes = new ArrayList<Attribute>();
			if (!at(RIGHTBRACKET)) {
				attributes.add(attribute(expect(IDENTIFIER)));
				while (at(COMMA)) {
					next();
					attributes.add(attribute(expect(IDENTIFIER)));
				}
			}
			expect(RIGHTBRACKET);
			type.setAttributes(attributes);
			types.add(type);
		}
		// The loop stopped on a non-IDENTIFIER, so this passes only at EOF; IDENTIFIER is listed
		// only to make the message complete.
		expect(IDENTIFIER, EOF);
		return types;
	}

	private static Attribute attribute(Token t)
	{
		Attribute a = new Attribute();
		a.setName(t.image);
		a.setBeginLine(t.beginLine);
		a.setBeginColumn(t.beginColumn);
		return a;
	}

	// ------------------------------------------------------------------ priorities file

	/** ( rule : integer )* */
	public RulePriorities PrioritiesFile() throws ParseException
	{
		ArrayList<RulePriority> list = new ArrayList<RulePriority>();
		// The priorities file has no header keyword, so an empty file gives an empty list.
		while (at(IDENTIFIER)) {
			Token name = next();
			expect(COLON);
			Token value = expect(INTEGER);
			RulePriority p = new RulePriority();
			p.setName(name.image);
			p.setBeginLine(name.beginLine);
			p.setBeginColumn(name.beginColumn);
			// The token is all digits, but a number above the int range makes parseInt throw
			// NumberFormatException, not ParseException.
			p.setPriority(Integer.parseInt(value.image));
			list.add(p);
		}
		expect(IDENTIFIER, EOF);
		RulePriorities priorities = new RulePriorities();
		priorities.setRulePriorities(list);
		return priorities;
	}

	// ------------------------------------------------------------------ grammar file

	/**
	 * [ SETTINGS: ( MODULES: name, ... | SEARCH_MODE: mode | OUTPUT: type )* ]
	 * PATTERNS: rule* END_PATTERNS:
	 * The settings and rules are set into the given grammar.
	 */
	public void GrammarFile(ReefsGrammar grammar) throws ParseException
	{
		// Settings may come in any order and may repeat. Each MODULES: sets a new Components, and
		// MODULES: with no name after it sets an empty list.
		if (at(SETTINGS_DEF)) {
			next();
			while (true) {
				if (at(COMPONENTS_DEF)) {
					next();
					ArrayList<String> names = new ArrayList<String>();
					if (at(IDENTIFIER) || at(MODULE_NAME)) {
						names.add(next().image);
						while (at(COMMA)) {
							next();
							names.add(expect(IDENTIFIER, MODULE_NAME).image);
						}
					}
					Components components = new Components();
					components.setComponents(names);
					grammar.setComponents(components);
				}
				else if (at(SEARCH_MODE_DEF)) {
					next();
					grammar.setSearchMode(expect(IDENTIFIER).image);
				}
				else if (at(OUTPUT_TYPE_DEF)) {
					next();
					grammar.setOutputType(expect(IDENTIFIER).image);
				}
				else
					break;
			}
		}
		// The error lists the setting keywords as well, since one of them could also have appeared
		// here.
		if (!at(PATTERN_DEF))
			throw error(COMPONENTS_DEF, SEARCH_MODE_DEF, OUTPUT_TYPE_DEF, PATTERN_DEF);
		next();
		ArrayList<Rule> rules = new ArrayList<Rule>();
		while (at(IDENTIFIER))
			rules.add(Rule());
		// As in TypesFile, this passes only on END_PATTERNS:, and the EOF check after it rejects
		// anything that follows.
		expect(IDENTIFIER, PATTERN_DEF_END);
		expect(EOF);
		grammar.setRules(rules);
	}

	/** name :> expression [ -> action, ... ] . */
	Rule Rule() throws ParseException
	{
		Token name = expect(IDENTIFIER);
		Rule rule = new Rule();
		rule.setName(name.image);
		rule.setBeginLine(name.beginLine);
		rule.setBeginColumn(name.beginColumn);
		expect(RULE_DEFINED_AS);
		// The left side is always ROOT, then DISJUNCTION, then one or more CONCATENATION nodes,
		// even for a single term.
		ParseNode root = new ParseNode();
		root.setType(ParseNode.ROOT);
		root.addKid(Expression());
		LeftHandSide lhs = new LeftHandSide();
		lhs.setRoot(root);
		rule.setLHS(lhs);
		// The right side is optional. Without an arrow setRHS is never called.
		if (at(ARROW)) {
			next();
			ArrayList<Action> actions = new ArrayList<Action>();
			actions.add(Action());
			while (at(COMMA)) {
				next();
				actions.add(Action());
			}
			RightHandSide rhs = new RightHandSide();
			rhs.setActions(actions);
			rule.setRHS(rhs);
		}
		// The error lists the tokens that could have continued the rule at this point.
		if (!at(DOT))
			throw error(DISJ, PLUS, STAR, ZERO_ONE, LEFTANGLEBRACKET, COLON, ARROW, COMMA, DOT);
		next();
		return rule;
	}

	/** alternatives: concatenation ( | concatenation )* */
	ParseNode Expression() throws ParseException
	{
		ParseNode d = new ParseNode();
		d.setType(ParseNode.DISJUNCTION);
		d.addKid(Concatenation());
		while (at(DISJ)) {
			next();
			d.addKid(Concatenation());
		}
		return d;
	}

	ParseNode Concatenation() throws ParseException
	{
		ParseNode c = new ParseNode();
		c.setType(ParseNode.CONCATENATION);
		// A rule ends with DOT, so the next rule's name cannot be taken as another term. For
		// example "a b | c" gives DISJUNCTION[CONCATENATION[a, b], CONCATENATION[c]].
		do
			c.addKid(Term());
		while (at(IDENTIFIER) || at(LEFTROUND));
		return c;
	}

	/** element [ + | * | ? | <from,to> ] [ : label ] */
	ParseNode Term() throws ParseException
	{
		ParseNode element = Element();
		ParseNode k = new ParseNode();
		k.setType(ParseNode.KLEENE_TOP);
		ParseNode op = null;
		// Every term gets a KLEENE_TOP node. With an operator, the operator node sits between
		// KLEENE_TOP and the element; a label wraps the whole term in a labelled ROOT. For example
		// "a+:x" gives ROOT(label x), then KLEENE_TOP, then KLEENE_PLUS, then ELEMENT.
		if (at(PLUS) || at(STAR) || at(ZERO_ONE)) {
			op = new ParseNode();
			int kind = next().kind;
			op.setType(kind == PLUS ? ParseNode.KLEENE_PLUS : kind == STAR ? ParseNode.KLEENE_STAR : ParseNode.ZERO_ONE);
		}
		else if (at(LEFTANGLEBRACKET)) {
			next();
			int from = Integer.parseInt(expect(INTEGER).image);
			expect(COMMA);
			int to = Integer.parseInt(expect(INTEGER).image);
			expect(RIGHTANGLEBRACKET);
			op = new ParseNode();
			op.setType(ParseNode.RANGE);
			// The two bounds of "<from,to>" are stored as read.
			op.setFromTo(from, to);
		}
		if (op != null) {
			op.addKid(element);
			k.addKid(op);
		}
		else
			k.addKid(element);
		if (!at(COLON))
			return k;
		next();
		Token name = expect(IDENTIFIER);
		Label label = new Label();
		label.setName(name.image);
		label.setBeginLine(name.beginLine);
		label.setBeginColumn(name.beginColumn);
		ParseNode r = new ParseNode();
		r.setType(ParseNode.ROOT);
		r.setLabel(label);
		r.addKid(k);
		return r;
	}

	/** feature structure | ( expression ) */
	ParseNode Element() throws ParseException
	{
		ParseNode e = new ParseNode();
		e.setType(ParseNode.ELEMENT);
		// A bracketed group becomes an unlabelled ROOT inside the ELEMENT, so it nests exactly
		// like a whole rule's left side.
		if (at(LEFTROUND)) {
			next();
			ParseNode r = new ParseNode();
			r.setType(ParseNode.ROOT);
			r.addKid(Expression());
			expect(RIGHTROUND);
			e.addKid(r);
		}
		else if (at(IDENTIFIER)) {
			ParseNode b = new ParseNode();
			b.setType(ParseNode.BASIC_ELEMENT);
			b.setFS(FeatureStructure());
			e.addKid(b);
		}
		else
			throw error(IDENTIFIER, LEFTROUND);
		return e;
	}

	/** type [ & [ attribute : value, ... ] ] */
	FeatureStructure FeatureStructure() throws ParseException
	{
		Token t = expect(IDENTIFIER);
		Type type = new Type();
		type.setName(t.image);
		type.setBeginLine(t.beginLine);
		type.setBeginColumn(t.beginColumn);
		FeatureStructure fs = new FeatureStructure();
		fs.setType(type);
		ArrayList<AttributeValuePair> avps = new ArrayList<AttributeValuePair>();
		// Without "&" the attribute-value list stays empty but is still set.
		if (at(AND)) {
			next();
			expect(LEFTBRACKET);
			if (!at(RIGHTBRACKET)) {
				avps.add(AttributeValuePair());
				while (at(COMMA)) {
					next();
					avps.add(AttributeValuePair());
				}
			}
			expect(RIGHTBRACKET);
		}
		fs.setAttributeValues(avps);
		return fs;
	}

	/** attribute : ( "value" [ #variable ] | #variable ) */
	AttributeValuePair AttributeValuePair() throws ParseException
	{
		AttributeValuePair avp = new AttributeValuePair();
		avp.setAttribute(attribute(expect(IDENTIFIER)));
		expect(COLON);
		Value value = new Value();
		// A pair holds a value, a variable, or a value followed by a variable, but never a
		// variable followed by a value.
		if (at(VALUE)) {
			value.setSimpleValue(simpleValue(next()));
			if (at(VARIABLE))
				value.setVariable(variable(next()));
		}
		else
			value.setVariable(variable(expect(VALUE, VARIABLE)));
		avp.setValue(value);
		return avp;
	}

	/** label : feature structure [ { call, ... } ] */
	Action Action() throws ParseException
	{
		Token name = expect(IDENTIFIER);
		Label label = new Label();
		label.setName(name.image);
		label.setBeginLine(name.beginLine);
		label.setBeginColumn(name.beginColumn);
		expect(COLON);
		Action action = new Action();
		action.setLabel(label);
		action.setFS(FeatureStructure());
		// The braces are optional but must hold at least one call. A list is set on the action
		// only when it is non-empty.
		if (at(LEFTCURLY)) {
			next();
			ArrayList<FunctionalOperatorAssignment> foA = new ArrayList<FunctionalOperatorAssignment>();
			ArrayList<BooleanPredicateAssignment> boP = new ArrayList<BooleanPredicateAssignment>();
			Call(foA, boP);
			while (at(COMMA)) {
				next();
				Call(foA, boP);
			}
			expect(RIGHTCURLY);
			if (foA.size() > 0)
				action.setFunctionalOperatorAssignment(foA);
			if (boP.size() > 0)
				action.setBooleanPredicate(boP);
		}
		return action;
	}

	/** #variable := Operator( arguments ) | Predicate( arguments ) */
	void Call(ArrayList<FunctionalOperatorAssignment> foA, ArrayList<BooleanPredicateAssignment> boP)
		throws ParseException
	{
		// A call starting with a #variable is an operator assignment; anything else must be a
		// predicate name. Both kinds may be mixed in one pair of braces and keep their order
		// within their own list.
		if (at(VARIABLE)) {
			FunctionalOperatorAssignment a = new FunctionalOperatorAssignment();
			a.setVariable(variable(next()));
			expect(DEFINED_AS);
			Token n = expect(IDENTIFIER);
			FunctionalOperatorName name = new FunctionalOperatorName();
			name.setName(n.image);
			name.setBeginLine(n.beginLine);
			name.setBeginColumn(n.beginColumn);
			a.setName(name);
			a.setArguments(Arguments());
			foA.add(a);
		}
		else {
			// VARIABLE was handled above, so only an IDENTIFIER passes; VARIABLE is listed only
			// for the message.
			Token n = expect(VARIABLE, IDENTIFIER);
			BooleanPredicateAssignment b = new BooleanPredicateAssignment();
			BooleanPredicateName name = new BooleanPredicateName();
			name.setName(n.image);
			name.setBeginLine(n.beginLine);
			name.setBeginColumn(n.beginColumn);
			b.setName(name);
			b.setArguments(Arguments());
			boP.add(b);
		}
	}

	/** ( argument, ... ), each a #variable or a "value" */
	ArrayList<Object> Arguments() throws ParseException
	{
		// Empty parentheses give an empty list. The elements are Variable or SimpleValue objects,
		// in source order.
		ArrayList<Object> args = new ArrayList<Object>();
		expect(LEFTROUND);
		if (!at(RIGHTROUND)) {
			args.add(argument(expect(VARIABLE, VALUE)));
			while (at(COMMA)) {
				next();
				args.add(argument(expect(VARIABLE, VALUE)));
			}
		}
		expect(RIGHTROUND);
		return args;
	}

	private static Object argument(Token t)
	{
		return t.kind == VARIABLE ? variable(t) : simpleValue(t);
	}

	/**
	 * The name keeps its leading '#', as in the token image.
	 */
	private static Variable variable(Token t)
	{
		Variable v = new Variable();
		v.setName(t.image);
		v.setBeginLine(t.beginLine);
		v.setBeginColumn(t.beginColumn);
		return v;
	}

	/**
	 * The name is the VALUE image, so it keeps the surrounding quotes.
	 */
	private static SimpleValue simpleValue(Token t)
	{
		SimpleValue v = new SimpleValue();
		v.setName(t.image);
		v.setBeginLine(t.beginLine);
		v.setBeginColumn(t.beginColumn);
		return v;
	}
}
