package it.jrc.extract.service;

import it.jrc.extract.data.DatabaseException;
import it.jrc.extract.data.MatchStore;
import it.jrc.extract.model.Variant;
import it.jrc.matcher.MatchResult;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final
class VariantMatch {

	private MatchStore		_store;
	private	List<MatchWords> _lmw;

	/** */
	public
	VariantMatch (MatchStore store) {
		_store = store;
		_lmw = new ArrayList<MatchWords>();
	}

	/** Initialize the <code>VariantMatch</code> with all <i>patterns</i> of the requested <i>type</i>
	 * from the underlying <code>MatchStore</code>
	 * @param type <i>pattern</i> of this type will be loaded
	 * @param transform This parameter can be one of the following:
	 * <ul>
	 *   <li><code>Character.UNASSIGNED</code>: the <i>patterns</i> will be indexed "as-is"
	 *   <li><code>Character.UPPERCASE_LETTER</code>: each <i>pattern</i> is transformed into <code>UPPERCASE</code> before indexing
	 *   <li><code>Character.LOWERCASE_LETTER</code>: each <i>pattern</i> is transformed into <code>lowercase</code> before indexing
	 *   <li><code>Character.TITLECASE_LETTER</code>: not yet implemented, <code>UnsupportedOperationException</code> is thrown
	 *   <li>otherwise, the <code>IllegalArgumentException</code> is thrown
	 * </ul>
	 * */
	public
	void init (String type, byte transform) throws VariantException {
		if (transform != Character.UNASSIGNED &&
			transform != Character.UPPERCASE_LETTER &&
			transform != Character.TITLECASE_LETTER  &&
			transform != Character.LOWERCASE_LETTER)
			throw new IllegalArgumentException("transform must be one of" +
				" Character.UNASSIGNED Character.UPPERCASE_LETTER Character.TITLECASE_LETTER Character.LOWERCASE_LETTER");
		if (transform == Character.TITLECASE_LETTER) throw new UnsupportedOperationException("not yet supported not yet implemented");
		Hashtable<String, StringBuilder> ht = new Hashtable<String, StringBuilder>();
		Collection<Variant> cv = null;
		try { cv = _store.getVariantsByType(type); } catch(DatabaseException dbex) { throw new VariantException(dbex); }
		// .. we build a map <String, StringBuilder> to be passed to MatchWords.init();
		// StringBuilder is coded as following:
		//		first char is the length of the list of facets
		//		each "pair" of chars is a key (higher bits, then lower bits), up to 65535 facets per pattern
		for (Variant v : cv) {
			// .. v.key has to have range [0…2^32-1]
			if (v.getKey() < 0) throw new VariantException("can support variant with key > -1 (current key [" + v.getKey() + "])");
			long l = v.getKey();
			if (l > 4294967295L)
				throw new VariantException("can support variant with key up to [4294967295] (current key [" + v.getKey() + "])");
			String pattern = v.getVariant();
			if (Character.UPPERCASE_LETTER == transform) pattern = pattern.toUpperCase();
			else if (Character.LOWERCASE_LETTER == transform) pattern = pattern.toLowerCase();
			// .. separators become "+", leading and trailing ones are dropped
			pattern = pattern.replaceAll(" & ", "\\+")
				.replaceAll("[\\s!\"#\\$'\\(\\)\\*\\+,\\./:;<=>\\?@\\\\^`{\\|}~\u2019]+", "\\+")
				.replaceFirst("^\\++", "")
				.replaceFirst("\\++$", "");
			if ("".equals(pattern)) continue;
			// Variants that normalise to the same pattern share one builder, so one match yields
			// every key attached to that pattern.
			StringBuilder sb = ht.get(pattern);
			if (sb == null) {
				sb = new StringBuilder(3);
				sb.append((char)1);	// create new mapping, new StringBuidler starts with 1 facet
				ht.put(pattern, sb);
			} else {
				// The first char counts facets; it tops out at 65535, the largest value a char
				// holds.
				int i = sb.charAt(0);
				if (i >= Character.MAX_VALUE) throw new VariantException("can support variant with up to [65535] facets (limit reached)");
				sb.setCharAt(0, (char)(i+1));
			}
			// NB inserted at index 1, so the higher bits come before the lower bits
			char c = (char)l; l >>>= 16;
			char d = (char)l;				// lower bits, then shift, then higher bits
			sb.insert(1, c);
			sb.insert(1, d);
		}
		MatchWords mw = MatchWords.getObject();
		mw.init(ht);
		_lmw.add(mw);
		LOGGER.info("matchwords [" + type + "] loaded with #[" + ht.size() + "] patterns");
		// The table is dropped once MatchWords is built; each init call adds one more matcher, and
		// process runs all of them.
		ht = null;	// we don't keep ht
	}

	/** Process a <code>RSSItem</code> element and create new <code>SimpleElement</code>
	 * under the supplied <code>RSSItem</code>.
	 * <p>
	 * A match is reported only if its canonical variant is valid, valid in the item language,
	 * or has a language list starting with <code>"-"</code> that does not exclude the item language.
	 * <p>
	 * The <code>Variant.sources</code> is reported "as-is" and the start positions of all matches
	 * of the same key are merged together as a string (comma separated list).
	 * @param rssi A <code>RSSItem</code> to be processed - given item is changed/populated
	 * during the process - basically originally empty <code>RSSItem.getElements</code> will
	 * have irs contents updated
	 * @throws VariantException If a <code>DatabaseException</code> arise during the process,
	 * this <code>Exception</code> is wrapped in the former and propagated up */
	public
	void process (RSSItem rssi) throws VariantException {
		LOGGER.info("receives process on item [" + rssi.getGuid() + "]");
		String stream = null;
		if (rssi.getTitle() == null || "".equals(rssi.getTitle())) {
			stream = rssi.getText();
		} else {
			stream = rssi.getTitle() + ". " + rssi.getText();
		}
		// .. create a list for collecting entity matching (key and offset) -- we will post process it
		List<MatchItem> lmi = new ArrayList<MatchItem>();		// we sort the list after the for loop
		for (MatchWords mw : _lmw) {
			List<MatchItem> l = process(stream, mw);
			lmi.addAll(l);
		}
		// NB always .sort by key and pos as secondary
		Collections.sort(lmi, new Comparator<MatchItem>() {
			public
			int compare (MatchItem o0, MatchItem o1) {
				int result = new Long(o0.getKey()).compareTo(new Long(o1.getKey()));
				// Subtracting starts cannot overflow, because both are non-negative string
				// offsets.
				if (result == 0) result = o0.getStart() - o1.getStart();
				return result;
			}
		});
		// .. now for each entry in the list, check entry authority (valid for requested lang)
		// .. and build a list of positions for same key
		for (int i = 0; i < lmi.size(); i++) {
			MatchItem mi = lmi.get(i);
			Variant v = null;
			// NB we use .getCanonicalVariantByKey(long)
			try { v = _store.getCanonicalVariantByKey(mi.getKey()); } catch (DatabaseException dbex) { throw new VariantException(dbex); }
			String id = null;
			// Items of a rejected key are not skipped as a group here; each following item of that
			// key gets the same lookup and the same rejection.
			if (v.isInvalid())
				continue;
			// A variant valid everywhere or in the item language always passes; an explicit
			// exclusion of the language drops it; otherwise it passes only when its language list
			// starts with "-".
			if (v.isValid() || v.isValidIn(rssi.getLanguage()))
				id = String.valueOf(v.getId());			// force
			else if (v.isInvalidIn(rssi.getLanguage()))	// lang negation in list
				continue;
			else if (v.getLanguages().startsWith("-"))	// "normative" in others language
				id = String.valueOf(v.getId());
			if (id == null)
				continue;
			// The text shown is the first hit only; the other hits contribute just their start
			// positions to pos.
			SimpleElement se = new SimpleElement("emm:entity", stream.substring(mi.getStart(), mi.getEnd()));
			se.addAttribute("ke", String.valueOf(mi.getKey()));
			se.addAttribute("id", id);
			se.addAttribute("type", v.getType());
			se.addAttribute("source", v.getSource());
			// .. now loop for each element of the list having same key & report begin position list
			StringBuilder sbpos = new StringBuilder(32);
			sbpos.append(mi.getStart());
			// Later items with the same key are absorbed into one element; on the first different
			// key the index steps back one so the outer loop's increment lands on it.
			while (i+1 < lmi.size()) {
				i++;									// < lmi.size()
				MatchItem mib = lmi.get(i);
				if (mib.getKey() != mi.getKey()) {
					i--;								// i+1 < lmi.size()
					break;
				}
				sbpos.append(",").append(mib.getStart());
			}
			se.addAttribute("pos", sbpos.toString());
			se.addAttribute("name", v.getVariant());	// final output contain the *variant* as attribute
			rssi.addElement(se);
		}
	}

	/** process the MatchWords, collecting key and offsets when match was found */
	private
	List<MatchItem> process (String stream, MatchWords mw) throws VariantException {
		final List<MatchItem> result = new ArrayList<MatchItem>();
		final MatchResult mr = new MatchResult() {
			public
			void	setWordCount (int wcount) { /* not used here */ }
			public
			void	addMatch (char[] cl, int clidx, String mtext, int wnumber, int pos) {
				// The layout read here mirrors what init wrote: the facet count, then pairs of
				// high and low chars, rebuilt as (high << 16) | low, e.g. 1 and 4464 give 70000.
				int patternlength = cl[clidx+2];
				String pattern = String.valueOf(cl, clidx-patternlength+1, patternlength);
				List<Long> lfacet = new ArrayList<Long>();
				int i = clidx+3;
				int facetlength = cl[i++];
				for (int j = 0; j < facetlength; j++) {
					int d = cl[i++];
					int c = cl[i++];
					long ld = ((long)d) << 16;	// higher bits, then shift
					long lc = c;				// lower bits
					long facet = ld | lc;		// merge
					lfacet.add(facet);
				}
				LOGGER.debug("found text [" + mtext + "] (at tword [" + wnumber + "] tpos [" + pos + "]) matching pattern [" + pattern +
					"] (length [" + patternlength + "]) with facets [" + lfacet + "]");
				for (long facet : lfacet) {
					// A match carrying several facets produces one item per key, all with the same
					// span.
					result.add(new MatchItem(pos, pos+mtext.length(), facet));
				}
			}
		};
		mw.match(stream, mr);
		return result;
	}

	// log4j logging
	private static
	final Logger LOGGER = LogManager.getLogger(VariantMatch.class);

	private static
	final class MatchItem {
		private int		_start;
		private int		_end;
		private long	_key;
		/** ctor */
		private
		MatchItem (int start, int end, long key) {
			_start = start;
			_end = end;
			_key = key;
		}
		private int getStart() { return _start; }
		private int getEnd() { return _end; }
		private long getKey() { return _key; }
	}

}
