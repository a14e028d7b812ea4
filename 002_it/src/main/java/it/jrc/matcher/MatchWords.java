package it.jrc.matcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Matches a fixed set of patterns against text in one pass. All patterns sit in one char table,
 * and cLists maps each start char to the offsets of the patterns that begin with it. Patterns may
 * use '_' (any one char), '%' (a run of chars), '[..]' (a char set), a leading '@' and '+'.
 */
public class MatchWords {

	/**
	 * Char 3 ends each pattern in allPatterns and stands for every non-word char of the text after
	 * mapC. Text chars with value 3 are therefore treated as word breaks too.
	 */
	private static final char cTerm = 3;

	private static MatchWords matcherRef = null;

	/**
	 * Two cTerm chars are appended to the text by match. The scan loop stops one char short of the
	 * end, so the last real word still sees one terminator that flushes its pending matches.
	 */
	private static final String terminator = Character.valueOf(cTerm) + ""
			+ Character.valueOf(cTerm);

	/**
	 * Registry for getInstance(String). It is only touched inside static synchronized methods.
	 */
	private static HashMap<String, MatchWords> instanceMap = new HashMap<String, MatchWords>();

	/**
	 * debug
	 */
	private static final boolean DEBUG = false;

	private Logger logger = LogManager.getLogger("it.jrc.matcher.MatchWords");

	private String matcherId = null;

	/**
	 * store char lists for index
	 */
	private Object[] cLists = new Object[(int) Character.MAX_VALUE];

	private int nAll = 0;

	private int nAny = 0;

	private int nGraph = 0;

	private int nMaxMatch = 0;

	private int nWorkSpace = 0;

	private boolean bInit = false;

	/**
	 * this is the real workhorse: it stores all patterns in a linear fashion
	 * and allows fast match of patterns once the matching start position has
	 * been found
	 */
	private char[] allPatterns;

	private int[] all;

	private int[] any;

	private MatchWords() {
		this.matcherId = "";
	}

	private MatchWords(final String id) {

		this.matcherId = id;

	}

	/**
	 * accessor for the instance registered under the given id; the instance
	 * is created on first request
	 * 
	 * @return MatchWords object
	 *
	 * single instance for this id
	 */
	public static synchronized MatchWords getInstance(final String id) {

		MatchWords matchWords = instanceMap.get(id);

		if (matchWords == null) {

			matchWords = new MatchWords(id);

			instanceMap.put(id, matchWords);

		}

		return matchWords;

	}

	/**
	 * creates a new, unregistered matcher
	 * 
	 * @return MatchWords object
	 *
	 * a new instance of this class
	 */
	public static synchronized MatchWords getObject() {

		return new MatchWords();

	}

	/**
	 * checks whether an instance is registered under the given id
	 * 
	 * @return boolean
	 */
	public static synchronized boolean hasInstance(final String id) {

		return instanceMap.get(id) != null;

	}

	/**
	 * singleton accessor
	 * 
	 * @return MatchWords object
	 *
	 * single instance of this class
	 */
	public static synchronized MatchWords getInstance() {

		if (matcherRef == null) {

			matcherRef = new MatchWords();

		}

		return matcherRef;

	}

	/**
	 * is initialized
	 * 
	 * @return boolean
	 */
	public synchronized boolean isInitialized() {

		return bInit;

	}

	/**
	 * set internal status to already init state
	 */
	public synchronized void setInitialized(final boolean init) {

		bInit = init;

	}

	/**
	 * Only CJK Unified Ideographs and Extension A count here. Chars outside those two ranges,
	 * including other CJK blocks, go through the word-based path.
	 */
	private boolean isIdeograph(final char c) {

		// cjk ideographs
		if (c < 0x3400) {

			return false;

		} else if (c >= 0x3400 && c <= 0x4DBF) {

			return true;

		} else if (c >= 0x4E00 && c <= 0x9FFF) {

			return true;

		}

		return false;

	}

	/**
	 * Folds every char that cannot be part of a word into cTerm. Letters, digits, '&' and '_' are
	 * kept, so pattern chars such as '%' or '[' in the text end a word.
	 */
	private char mapC(final char c) {

		if (Character.isLetterOrDigit(c)) {

			return c; // keep original

		}
		switch (c) {
		case '&':
		case '_':
			return c;
		default:
			return cTerm;
		}

	} // end map

	/**
	 * initializes all pattern structures
	 * 
	 * @param words
	 *            Hashtable : the set of patterns:
	 *            key == the pattern, value == a StringBuilder holding the
	 *            weights that are appended after the pattern.
	 */
	public synchronized void init(final Hashtable words) {

		// The layout per pattern in allPatterns is: pattern chars, cTerm, (char) pattern length,
		// then its weights. A consumer given an index reads from this layout, so the order of the
		// appends below must not change. The length is stored as one char, so a pattern longer
		// than 65535 chars wraps.
		this.logger.info(this.matcherId + " matcher using 64K index array");

		// Character.MAX_VALUE slots cover chars 0..0xFFFE, so a pattern or text char 0xFFFF would
		// go past the end of the array.
		this.cLists = new Object[(int) Character.MAX_VALUE];

		Arrays.fill(this.cLists, 0, Character.MAX_VALUE, (Vector) null);

		this.allPatterns = null;

		StringBuilder asChars = new StringBuilder(4096);

		final Iterator keyIterator = words.keySet().iterator();

		// char buffer and utility vector
		while (keyIterator.hasNext()) {

			final String pattern = (String) keyIterator.next();
			Vector list = null;
			Character start = null;
			int ind = 0;
			int offSet = 0;
			// charAt(0) throws on an empty key. A leading '@' is skipped for indexing, so the
			// index points at the second char (offSet 1). The '@' stays in the table, which is how
			// the ']' extension later recognises and leaves out such patterns.
			start = Character.valueOf(pattern.charAt(ind++));
			if (start.charValue() == '@') {
				start = Character.valueOf(pattern.charAt(ind));
				offSet = 1;
			}
			if (this.isIdeograph(start.charValue())) {
				this.nGraph++;
			}
			// build index for available selector char
			if (start.charValue() == '[') { // initial choice group
				while (ind < pattern.length()
						&& pattern.charAt(ind) != ']') {
					ind++;
				}
				for (int i = 1; i < ind; i++) {
					start = Character.valueOf(pattern.charAt(i));
					list = (Vector) this.cLists[start.charValue()];
					if (list == null) {
						list = new java.util.Vector();
						this.cLists[start.charValue()] = list;
					}
					// Offsets are positions in asChars before this pattern is appended. For
					// example, with 10 chars already stored and a plain pattern, the entry is 10.
					list.add(Integer
							.valueOf(new Integer(asChars.length()).intValue()
									+ ind));
				}
			} else {
				// append pattern index
				list = (Vector) this.cLists[start.charValue()];
				if (list == null) {
					list = new java.util.Vector();
					this.cLists[start.charValue()] = list;
				}
				list.add(Integer
						.valueOf(new Integer(asChars.length()).intValue()
								+ offSet));
			}
			asChars.append(pattern);
			// terminator
			asChars.append(cTerm);
			// length (just in case pattern needs to be extended)
			asChars.append((char) pattern.length());
			// The value must be a StringBuilder, or the cast throws ClassCastException. A null
			// value appends the text "null".
			StringBuilder weights = (StringBuilder) words.get(pattern);
			asChars.append(weights);
			weights = null;
		}

		// Turns each index Vector into an int[] in place. From here on, cLists holds either int[]
		// or null, and the matching code relies on that cast.
		this.allPatterns = asChars.toString().toCharArray();

		int nMax = 0;

		// check the index arrays
		for (int c = 0; c < (int) Character.MAX_VALUE; c++) {

			final Vector charList = (Vector) this.cLists[c];

			if (charList != null) {

				final int size = charList.size();

				if (size > nMax) {

					nMax = size;

				}

				final int[] ind = new int[size];
				for (int i = 0; i < size; i++) {
					ind[i] = ((Integer) charList.get(i)).intValue();
				}

				this.cLists[c] = ind;

				charList.clear();

			}

		}

		// Patterns starting with '%' or '_' can begin at any word, so they are kept apart and
		// added to every word's candidate list.
		this.all = (int[]) this.cLists['%'];
		this.nAll = 0;
		if (this.all != null) {
			this.nAll = this.all.length;
		}
		this.any = (int[]) this.cLists['_'];
		this.nAny = 0;
		if (this.any != null) {
			this.nAny = this.any.length;
		}

		// garbage collect
		asChars = null;
		// The ideograph candidate slots are rounded up to a multiple of 4 and clamped to
		// 128..1024. Example: 300 ideograph-led patterns give (300+4)/4*4 = 304. Candidates beyond
		// nGraph are dropped silently.
		this.nGraph = (this.nGraph + 4) / 4 * 4;
		if (this.nGraph < 128)
			this.nGraph = 128;
		if (this.nGraph > 1024)
			this.nGraph = 1024;
		this.logger.info("graph matching workspace size set at " + this.nGraph);
		// Worst case of simultaneous candidates: the longest start list, for both lower and upper
		// case, plus every '%' and '_' pattern. nWorkSpace gives 4 times this as headroom for the
		// ']' extensions, which grow the arrays on demand.
		this.nMaxMatch = (nMax * 2) + this.nAll + this.nAny;

		this.logger.info(this.matcherId + " init: nMax = " + nMax
				+ " nMaxMatch = " + this.nMaxMatch + " nAll = " + this.nAll
				+ " nAny = " + this.nAny + " total table size = "
				+ this.allPatterns.length);

		this.nWorkSpace = this.nMaxMatch * 4;

		this.logger.info("workspace size set at " + this.nWorkSpace);

		this.bInit = true;

	}

	/**
	 * Runs ideograph patterns from text[index-1] (char c) through consecutive ideographs. A new
	 * candidate may start at every ideograph, since such text has no spaces. It returns the index
	 * of the first char that is not an ideograph. The word number and position passed to addMatch
	 * are both the match start.
	 */
	private int matchGraphs(final String text, final int len, int index,
			char c, final MatchResult result) {

		final int graphs[] = new int[this.nGraph]; // east asian ideographs
		final int startgraphs[] = new int[this.nGraph]; // east asian ideographs
		int state = 0;
		int nMatching = 0;

		Arrays.fill(graphs, -1);

		// state 99 means the run of ideographs has ended. The loop also stops at len, so the
		// terminator is never read past.
		while (index < len && state < 99) {

			int clist[];

			switch (state) {

			case 0: // initial search for initial char in text. each possible
					// pattern
					// is added to internal array.
				state = 1;
				clist = (int[]) this.cLists[c];
				if (clist != null) {
					for (int i = 0; i < clist.length && i < this.nGraph; i++) {
						// this is a possible candidate
						graphs[i] = clist[i];
						startgraphs[i] = index - 1;
						nMatching++;
					}
				}
				break;

			case 1: // check that each candidate pattern is still in position
				// Every round after the first skips seeding and only advances the candidates
				// below.
				break; // fall through next code

			}

			// next char of the text
			c = text.charAt(index);

			// scans internal patterns in parallel with text
			int nChecked = 0;
			int nToCheck = nMatching;
			// nChecked stops the scan once every live candidate has been seen, so free slots at
			// the end are not walked.
			for (int nG = 0; nChecked < nToCheck && nG < this.nGraph
					&& state == 1; nG++) {
				final int pNp = graphs[nG];
				if (pNp >= 0) {
					// pattern at index graphs is still OK with the selected
					// char
					nChecked++;
					// graphs[n] points at the last matched pattern char, so the next one to
					// compare is at +1. Reaching cTerm means the whole pattern is consumed before
					// c is tested.
					final char pattern = this.allPatterns[pNp + 1]; // target
																	// char
					if (pattern == cTerm) {
						// we have a match!
						final String theText = text.substring(startgraphs[nG],
								index);
						result.addMatch(this.allPatterns, pNp, theText,
								startgraphs[nG], startgraphs[nG]);
						graphs[nG] = -1; // free allocated pattern
						nMatching--;
					} else if (pattern == c) {
						// this is a match pass
						graphs[nG] = pNp + 1;
					} else {
						graphs[nG] = -1; // discard
						nMatching--;
					}

				}

			}

			// do we need to extend the match?
			if (this.isIdeograph(c)) {
				// yes
				clist = (int[]) this.cLists[c];
				if (clist != null) {
					int ic = 0;
					// New candidates fill only free (-1) slots. When all nGraph slots are in use,
					// the remaining start entries are lost.
					for (int n = 0; n < this.nGraph && ic < clist.length; n++) {
						if (graphs[n] < 0) {
							graphs[n] = clist[ic++];
							startgraphs[n] = index;
							nMatching++;
						}
					}
				}
				index++;
			} else {
				state = 99; // no more matching for graphs
			}

		}
		return index;

	}

	/**
	 * perform the match operation.
	 * 
	 * @param text
	 *            String : the text to scan
	 * @param matchResult
	 *            MatchResult : the interface that accepts match results
	 */
	public void match(String text, final MatchResult matchResult) {

		int[] patterns = new int[this.nWorkSpace] ;
		int[] matchall = new int[this.nWorkSpace] ;
		int[] matchmulti = new int[this.nMaxMatch];
		int[] startmatch = new int[this.nWorkSpace];
		int[] startmulti = new int[this.nMaxMatch];
		int[] candidateMulti = new int[this.nMaxMatch];
		int[] candidateStart = new int[this.nMaxMatch];
		int[] tempMatchAll = new int[this.nMaxMatch];

		int nCandidates = 0;
		int nPatterns = 0;
		int nMatching = 0;
		int state = 0;
		int index = 0;
		int nMulti = 0;
		int nExtend = 0;

		// This is the number of the current word, counted from 0. It starts at -1 so the first
		// word is 0, and setWordCount gets wordIndex + 1. Each ideograph counts as one word.
		int wordIndex = -1;

		char c = '\0';
		char lc = '\0';

		// patterns is string indexes in allPatterns table

		text = text + terminator;
		// The last terminator is never consumed as a start char. It only serves as the lookahead
		// that the '%' branch reads through charAt(index).
		final int nMax = text.length() - 1;

		while (index < nMax) {

			switch (state) {

			case 0: // initial search for initial char in text. each possible
					// pattern
					// is added to internal array.
				// gets one char
				c = text.charAt(index++);
				if (this.isIdeograph(c)) {
					final int oldIndex = index - 1;
					// Every consumed ideograph adds one word. Pending multi-word ('+') chains are
					// dropped.
					index = this.matchGraphs(text, nMax, index, c, matchResult);

					// do word counting
					wordIndex += index - oldIndex;
					nMulti = 0;
				} else if (Character.isLetterOrDigit(c)) {

					wordIndex++;

					lc = Character.toLowerCase(c);
					final int[] lcList = (int[]) this.cLists[lc];
					int nLowerMatch = 0;
					if (lcList != null) {
						nLowerMatch = lcList.length;
					}
					int nUpperMatch = 0;
					int[] ucList = new int[0];
					// The text char is tried both as itself and lowercased. Patterns indexed under
					// an uppercase start only match text with that exact case.
					if (c != lc) {
						// only happens if the text char is uppercase
						ucList = (int[]) this.cLists[c];
						if (ucList != null) {
							nUpperMatch = ucList.length;
						}
					}
					int keepMulti = 0;
					nCandidates = 0;
					// matchmulti holds patterns that matched a previous word up to a '+' and now
					// continue with this word. Those that fail here are remembered as candidates,
					// so a later ']' can restart them.
					if (nMulti > 0) {
						int pNp;
						for (int i = 0; i < nMulti; i++) {
							tempMatchAll[i] = -1;
							pNp = matchmulti[i];
							if (this.allPatterns[pNp] == c
									|| this.allPatterns[pNp] == lc
									|| this.allPatterns[pNp] == '_') {
								candidateMulti[nCandidates] = pNp;
								candidateStart[nCandidates++] = startmulti[i]; // save
																				// for
																				// extend
								keepMulti++;
							} else if (this.allPatterns[pNp] == '%') {
								keepMulti++;
								final int indexOfPercent = pNp;
								final int indexOfPattern = indexOfPercent + 1;
								tempMatchAll[i] = indexOfPercent; // save data
																	// for
																	// future
																	// tracking
																	// on
																	// matchall
								if (this.allPatterns[indexOfPattern] == c
										|| this.allPatterns[indexOfPattern] == lc) {
									// ok we have some sort of multiple %
									// the following a % could be anything
									matchmulti[i] = indexOfPattern; // % X is
																	// ok
								} else {
									// still the combination does not work
									// this search strategy stops immediately if
									// c and lc are not valid.
									matchmulti[i] = indexOfPercent; // set to %
																	// for
																	// next test
																	// step
								}
							} else if (this.allPatterns[pNp] == '[') {
								boolean inSet = false;
								int ind = 1;
								char cNext = this.allPatterns[pNp + ind];
								while (!inSet && cNext != ']') {
									inSet = cNext == c || cNext == lc;
									ind++;
									cNext = this.allPatterns[pNp + ind];
								}
								while (this.allPatterns[pNp + ind] != cTerm
										&& this.allPatterns[pNp + ind] != ']') {
									ind++;
								}
								if (inSet) {
									matchmulti[i] = pNp + ind; // next pattern
																// after set
									keepMulti++;
								} else {
									candidateMulti[nCandidates] = pNp;
									candidateStart[nCandidates++] = startmulti[i]; // save
																					// for
																					// extend
									matchmulti[i] = -1;
									// eliminate, set set did not fit
								}
							} else {
								candidateMulti[nCandidates] = pNp;
								candidateStart[nCandidates++] = startmulti[i]; // save
																				// for
																				// extend
								matchmulti[i] = -1; // eliminate
							}
						}
					}

					// Candidate slot order is: lowercase list, uppercase list, '_' patterns, '%'
					// patterns, surviving multi-word patterns. matchall and startmatch are
					// parallel to patterns by slot.
					nPatterns = nLowerMatch + nUpperMatch + this.nAll
							+ this.nAny + keepMulti;
					if (nPatterns > 0) {
						nMatching = nPatterns;
						int iw = 0;
						Arrays.fill(matchall, 0, nPatterns, -1);
						Arrays.fill(startmatch, 0, nPatterns, index - 1);
						if (lcList != null) {
							System.arraycopy(lcList, 0, patterns, iw,
									lcList.length);
							iw = lcList.length;
						}
						if (nUpperMatch > 0) {
							System.arraycopy(ucList, 0, patterns, iw,
									nUpperMatch);
							iw += nUpperMatch;
						}
						for (int i = 0; i < this.nAny; i++) {
							patterns[iw++] = this.any[i];
						}
						// will require more workspace...
						for (int i = 0; i < this.nAll; i++) {
							final int indexOfPercent = this.all[i];
							final int indexOfPattern = indexOfPercent + 1;
							matchall[iw] = indexOfPercent; // save data for
															// future tracking
															// on matchall
							if (this.allPatterns[indexOfPattern] == c
									|| this.allPatterns[indexOfPattern] == lc) {
								// ok we have some sort of multiple %
								// the following a % could be anything
								patterns[iw++] = indexOfPattern; // % X is ok
							} else {
								// still the combination does not work
								// this search strategy stops immediately if c
								// and lc are not valid.
								patterns[iw++] = indexOfPercent; // set to % for
																	// next test
																	// step
							}

						}
						if (keepMulti > 0) {
							for (int i = 0; i < nMulti; i++) {
								if (matchmulti[i] >= 0) {
									// tempMatchAll was filled by the multi slot index i, so it is
									// read with the same index.
									matchall[iw] = tempMatchAll[i];
									startmatch[iw] = startmulti[i];
									patterns[iw++] = matchmulti[i];
								}
							}
						}
						state = 2;
					} else {
						state = 3;
					}
					nMulti = 0;
				}

				break;

			case 2: // check that each candidate pattern is still in position
				// get next char
				c = text.charAt(index++);
				if (this.isIdeograph(c)) { // exit from this fsa loop and process
											// in graph
					// case and then be back to case 2
					c = cTerm; // do not hang terminator search...
				} else {
					c = this.mapC(c);
				}
				lc = Character.toLowerCase(c);
				for (int nP = 0; nP < nPatterns && state == 2; nP++) {
					int pNp = patterns[nP];
					if (pNp >= 0) {
						// pattern at index patterns is still OK with the
						// selected char
						char pattern = this.allPatterns[pNp + 1]; // target
																	// char
						if (c == cTerm && pattern == cTerm) {
							// we have a match!
							final String theText = text.substring(
									startmatch[nP], index - 1);
							matchResult.addMatch(this.allPatterns, pNp,
									theText, wordIndex, startmatch[nP]);
							patterns[nP] = -1; // free allocated pattern
							if (--nMatching <= 0) {
								state = 0;
							}
						} else if (pattern == '%' && c == cTerm
								&& this.allPatterns[pNp + 2] == cTerm) {
							// we have a final match!
							final String theText = text.substring(
									startmatch[nP], index - 1);
							matchResult.addMatch(this.allPatterns, pNp + 1,
									theText, wordIndex, startmatch[nP]);
							patterns[nP] = -1; // free allocated pattern
							if (--nMatching <= 0) {
								state = 0;
							}
						} else if (pattern == '%' && c == cTerm
								&& this.allPatterns[pNp + 2] == '+') {
							startmulti[nMulti] = startmatch[nP];
							matchmulti[nMulti++] = pNp + 3;
							patterns[nP] = -1; // free allocated pattern
							if (--nMatching <= 0) {
								state = 0;
							}
						} else if (pattern == '+' && c == cTerm) {
							startmulti[nMulti] = startmatch[nP];
							matchmulti[nMulti++] = pNp + 2;
							patterns[nP] = -1; // free allocated pattern
							if (--nMatching <= 0) {
								state = 0;
							}
						} else if (c != cTerm
								&& (pattern == lc || pattern == c || pattern == '_')) {
							patterns[nP] = pNp + 1;
						} else if (c != cTerm && pattern == '[') {
							boolean inSet = false;
							while (pattern != ']' && pattern != cTerm
									&& !inSet) {
								pNp++;
								pattern = this.allPatterns[pNp + 1];
								inSet = pattern == lc || pattern == c;
							}
							while (pattern != ']' && pattern != cTerm) {
								pNp++;
								pattern = this.allPatterns[pNp + 1];
							}
							if (inSet) {
								patterns[nP] = pNp + 1; // next pattern after
														// set
							} else {
								patterns[nP] = -1; // free pattern
								if (--nMatching <= 0) {
									state = 3;
								}
							}

						} else if (c != cTerm && pattern == '%') { // this is
																	// one % in
																	// the
																	// pattern
							final int nC = pNp;
							final char cNext = this.allPatterns[nC + 2];
							// '%' looks ahead one char of the text. If it equals the char after
							// '%', the pattern advances there and matchall remembers the '%' for
							// backtracking.
							if (cNext != cTerm
									&& (cNext == Character
											.toLowerCase(text.charAt(index)) || cNext == text
											.charAt(index))) {
								// this is the finish condition
								matchall[nP] = nC;
								// this is to set functional machine on +. This
								// allows on the fly to look for next wildcard
								// stops
								patterns[nP] = nC + 1;
							} else if (cNext != cTerm && (cNext == lc || cNext == c)) {
								// this is the finish condition

								matchall[nP] = nC + 1;
								// this is to finish on single char wildcard to
								// realign
								patterns[nP] = nC + 2;
							} else if (cNext == '+' && text.charAt(index) == ' ') {
								// exit matching match point to pos. of % on
								// space
								matchall[nP] = nC;
								patterns[nP] = nC + 1;
							}
						} else if (c != cTerm && pattern == ']') {
							final int[] lcList = (int[]) this.cLists[lc];
							int nLowerMatch = 0;
							if (lcList != null) {
								nLowerMatch = lcList.length;
							}
							int newMulti = 0;
							final int[] newCandidates = new int[nCandidates];
							if (nCandidates > 0) {
								for (int i = 0; i < nCandidates; i++) {
									final char cTest = this.allPatterns[candidateMulti[i]];
									if (cTest == c || cTest == lc || cTest == '_') {
										newCandidates[newMulti++] = i;
									}
								}
							}

							if (nLowerMatch + newMulti + this.nAny > 0) {

								// The size check uses nPatterns + nExtend + nLowerMatch. Entries
								// with '@' are filtered afterwards, so the space reserved can be
								// more than the space used.
								final int newNumberOfPatterns = nPatterns
										+ nExtend + nLowerMatch + newMulti
										+ this.nAny;

								if (newNumberOfPatterns > this.nWorkSpace) {

									this.logger
											.info("we have run out of space!!!!! old="
													+ this.nWorkSpace
													+ " required = "
													+ newNumberOfPatterns);

									final int diff = newNumberOfPatterns
											- this.nWorkSpace;

									// When the workspace grows, the new slots are double the
									// shortfall. For example, if 600 slots are needed out of 512,
									// the workspace becomes 512 + 2*88 = 688. This updates the
									// field, so later calls start at the larger size.
									this.nWorkSpace += 2 * diff;

									final int[] newPatterns = new int[this.nWorkSpace];

									System.arraycopy(patterns, 0, newPatterns,
											0, patterns.length);

									final int[] newMatchall = new int[this.nWorkSpace];

									System.arraycopy(matchall, 0, newMatchall,
											0, patterns.length);

									final int[] newStartmatch = new int[this.nWorkSpace];

									System.arraycopy(startmatch, 0,
											newStartmatch, 0, patterns.length);

									patterns = newPatterns;

									startmatch = newStartmatch;

									matchall = newMatchall;

									this.logger.info("new workspace set to "
											+ this.nWorkSpace);

								}

								int endIndex = nPatterns + nExtend;

								// expand the workspace
								int nLower = 0;
								for (int i = 0; i < nLowerMatch; i++) {

									final int patternInd = lcList[i];

									if (patternInd > 0
											&& this.allPatterns[patternInd - 1] != '@') {
										patterns[endIndex + nLower++] = patternInd;
									}
								}
								endIndex += nLower;
								for (int i = 0; i < this.nAny; i++) {
									patterns[endIndex + i] = this.any[i];
								}
								endIndex += this.nAny;

								for (int i = nPatterns + nExtend; i < newNumberOfPatterns; i++) {
									matchall[i] = -1;
									startmatch[i] = startmatch[nP];
								}
								for (int i = 0; i < newMulti; i++) {
									patterns[endIndex] = candidateMulti[newCandidates[i]];
									startmatch[endIndex++] = candidateStart[newCandidates[i]];
								}
								nExtend = nExtend + nLower + this.nAny
										+ newMulti;
								nMatching = nMatching + nLower + this.nAny
										+ newMulti;
							}
							patterns[nP] = -1; // free current pattern
							nMatching--;
							if (nMatching <= 0) {
								state = 3; // no match now
							}
						} else if (c != cTerm) {
							// c is a valid utf letter/number, pattern is a
							// legal removal of this value
							//
							if (this.allPatterns[pNp] == '%' && matchall[nP] < 0) {
								// %x case
								matchall[nP] = pNp;
							} else if (matchall[nP] > 0) {
								if (this.allPatterns[matchall[nP] + 1] == lc
										|| this.allPatterns[matchall[nP] + 1] == c) {
									// this is an exit condition
									// re-run the %x: find the meaning of next
									// char after %
									matchall[nP]++;
								} else {
									// keep matching >%+c
									patterns[nP] = matchall[nP];
								}
							} else {
								patterns[nP] = -1; // free pattern
								if (--nMatching <= 0) {
									state = 3;
								}
							}
						} else {
							patterns[nP] = -1; // free as terminator will never
												// match anything
							if (--nMatching <= 0) {
								state = 0;
							}
						}
					}

				}

				// do we need to extend the match for graph search?

				if (c == cTerm && this.isIdeograph(text.charAt(index - 1))) {
					// yes
					index--;
				}

				// Extensions made during this char are scanned from the next char on. Adding them
				// earlier would test them against the char that created them.
				nPatterns += nExtend;
				nExtend = 0;
				break;

			case 3: // discard to next word
				c = text.charAt(index++);
				c = this.mapC(c);
				if (c == cTerm) {
					// Non-letters still pending in the word are skipped until a separator. An
					// ideograph is not skipped, since it starts a new unit.
					state = 0;
				} else if (this.isIdeograph(c)) { // exit from this fsa loop and
													// process
					// in graph
					// case
					state = 0;
					index--;
				}

				break;

			}

		}
		matchResult.setWordCount(wordIndex + 1);
	} // end match

}
