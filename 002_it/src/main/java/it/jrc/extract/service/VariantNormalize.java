/*
 * Resolves person or entity name variants to stored variants and stores new ones, through a
 * process-wide singleton that init() must prepare and term() must clear. process() reads the guess
 * and custom elements of a feed item and passes each name group to normalize(), which writes the
 * resulting key and id back onto the element. normalize() tries three phases in order: an exact
 * store lookup, then a similarity search over candidates picked by signature selectors, then
 * falling back to treating the name as original. It then stores the given variants against the
 * result. Calls that would work on equal or close names at once are serialised through a shared
 * in-progress list. Five counters shared by all threads feed getStatistics().
 */
package it.jrc.extract.service;

import it.jrc.extract.data.DatabaseException;
import it.jrc.extract.data.NormalizeStore;
import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;
import it.jrc.extract.tools.SignatureHelper;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dalritix.stringSim.Distance;

public final class VariantNormalize
{

    //
    private VariantNormalize()
    {

    }

    //
    public static VariantNormalize getInstance()
    {
        // The single instance is created eagerly with the class, so every caller shares the same
        // store, calculators, counters and in-progress list.
        return _instance;
    }

    //
    public void setSite()
    {
        // Once the in-progress list is null, normalize() skips both the wait-and-register step and
        // the release in its finally block, so calls for close names are no longer serialised.
        _current = null;
    }

    //
    public void init(String ponderationpath,
                     NormalizeStore store,
                     SignatureHelper sighelper) throws VariantException
    {
        // A non-null type array marks an initialised instance, so a second init() without term()
        // only logs and leaves the earlier state in place.
        if (_ntd != null)
        {
            LOGGER.info("cannot init(), call term() first");
            return;
        }
        _store = store;
        // Counter slots: 0 items with at least one name element, 1 exact matches, 2 distance
        // matches, 3 candidates selected for distance, 4 originals.
        _counts = new AtomicInteger[5];
        for (int i = 0; i < 5; i += 1)
        {
            _counts[i] = new AtomicInteger();
        }
        try
        {
            List<String> ls = new ArrayList<>();
            for (Type t : _store.getTypes())
            {
                if (t.wantsDistance())
                {
                    ls.add(t.getId());
                }
            }
            // Only ids of types that want distance are kept; any other known type stops after the
            // exact phase in normalize().
            _ntd = ls.toArray(new String[0]);
        }
        catch (DatabaseException dbex)
        {
            throw new VariantException(dbex);
        }
        // Sorting is required because normalize() tests membership with Arrays.binarySearch.
        Arrays.sort(_ntd);
        LOGGER.info("types to be normalized through distance calculation are " + Arrays.asList(_ntd));
        // The ponderation file is read here, so a missing or unreadable file makes init() fail
        // with a VariantException after the store and counters are already set.
        _calhelper = new CalculatorHelper(ponderationpath);
        _sighelper = sighelper;
    }

    //
    public void term()
    {
        if (_ntd == null)
        {
            LOGGER.info("cannot term(), call init() first");
            return;
        }
        // The signature helper and the in-progress list are left as they are; only the fields that
        // init() checks or rebuilds are cleared.
        _calhelper = null;
        _store = null;
        _ntd = null;
        _counts = null;
    }

    //
    public void process(RSSItem rssi) throws VariantException
    {
        List<SimpleElement> lse = new ArrayList<>();
        List<SimpleElement> ls;
        // Guess elements come first and custom elements after them, and a null from getElements is
        // treated as no elements.
        ls = rssi.getElements("emm:guess");
        if (ls != null)
        {
            lse.addAll(ls);
        }
        ls = rssi.getElements("emm:custom");
        if (ls != null)
        {
            lse.addAll(ls);
        }
        if (!lse.isEmpty())
        {
            // Counted once per item, however many name elements it holds.
            _counts[0].incrementAndGet(); // with normalize context
        }
        for (SimpleElement se : lse)
        {
            // An element that already carries an id has been resolved before and is left
            // untouched, which makes a second pass over the same item harmless.
            if (se.getAttribute("id") != null)
            {
                continue;
            }
            String source = null;
            if ("emm:guess".equals(se.getName()))
            {
                // The source code is "g" for guess and "e" for custom; it is kept with each stored
                // variant.
                source = "g";
            }
            else if ("emm:custom".equals(se.getName()))
            {
                source = "e";
            }
            String bname = se.getAttributeValue("bname");
            String name = se.getAttributeValue("name");
            String iname = se.getAttributeValue("iname");
            String type = se.getAttributeValue("type");
            // All up to three names are used for matching, in the order bname, name, iname, but
            // only bname and name are stored below.
            List<String> lname = new ArrayList<>(3);
            if (bname != null)
            {
                lname.add(bname);
            }
            lname.add(name);
            if (iname != null)
            {
                lname.add(iname);
            }
            List<Variant> lstore = new ArrayList<>(2);
            if (bname != null)
            {
                lstore.add(new Variant(-1, -1, type, source, bname, null));
            }
            lstore.add(new Variant(-1, -1, type, source, name, null));
            Variant vnr = normalize(lname, type, null, null, lstore, null);
            // The key attribute is written before the id is chosen, so it is present even when the
            // id stays null.
            se.addAttribute("ke", String.valueOf(vnr.getKey()));
            String id = null;
            // Id rules in order: a globally invalid result gives "0"; valid everywhere or in the
            // item's language gives the result id; invalid in that language gives "0"; languages
            // starting with "-" also give the result id. If none apply, id stays null.
            if (vnr.isInvalid())
            {
                id = "0";
            }
            else if (vnr.isValid() || vnr.isValidIn(rssi.getLanguage()))
            {
                id = String.valueOf(vnr.getId());
            }
            else if (vnr.isInvalidIn(rssi.getLanguage()))
            {
                id = "0";
            }
            else if (vnr.getLanguages().startsWith("-"))
            {
                // no match but stored
                id = String.valueOf(vnr.getId());
            }
            se.addAttribute("id", id);
        }
    }

    //
    // convenience method
    public Variant normalize(String variant) throws VariantException
    {
        // Wraps a single name with no type, selector, boundary or explain list, and stores it
        // under type "u" and source "u".
        return normalize(new ArrayList<String>()
        {{
            add(variant);
        }}, null, null, null, new ArrayList<Variant>()
        {{
            add(new Variant(-1, -1, "u", "u", variant, null));
        }}, null);
    }

    //
    public Variant normalize(Collection<String> lvariant,
                             String type, // can be null
                             Collection<String> lselector, // can be null
                             int[] boundary, // can be null
                             Collection<Variant> lstore, // can be null
                             Collection<Object> lexplain) // can be null
            throws VariantException
    {
        // Without init() there is no type array, and the method returns null instead of throwing,
        // so callers must check for null.
        if (_ntd == null)
        {
            LOGGER.info("cannot normalize(), call init() first");
            return null;
        }
        Variant result = null;
        if (lexplain != null)
        {
            // In explain mode the list gets text lines, Boolean true as a marker before the first
            // match, and Variant or Calculation objects. Counters are not touched, nothing is
            // logged and no phase stops early, so every phase is reported.
            lexplain.add("Explain variant normalize");
            lexplain.add("- calculators: <b>" + _calhelper._lcalculator.size() + "</b>");
            for (Calculator cal : _calhelper._lcalculator)
            {
                lexplain.add((cal._aubleft == null ? "[default]" : Arrays.asList(cal._aubleft)) + " to " + (cal._aubright == null ? "[default]" : Arrays.asList(cal._aubright)));
                lexplain.add(cal._name + " (" + cal._threshold + ")");
            }
            lexplain.add("- explain variants: <b>" + lvariant + "</b>");
            lexplain.add("- signatures:");
            for (String variant : lvariant)
            {
                // Three signature forms are listed for each input name, taken from the signature
                // helper.
                lexplain.add("v1: <b>" + _sighelper.getSignature(variant) + "</b>");
                lexplain.add("v1 plain: <b>" + _sighelper.getSignatures(variant) + "</b>");
                lexplain.add("solid (v2): <b>" + _sighelper.getSolidSignature(variant) + "</b>");
            }
        }
        try
        {
            if (_current != null)
            {
                // All reads and writes of the in-progress list happen under its own monitor, which
                // also serves for wait and notifyAll.
                synchronized (_current)
                {
                    boolean allow = false;
                    // The check is redone after every wake-up, because notifyAll wakes all waiters
                    // and another thread may have registered a close name in the meantime.
                    while (!allow)
                    {
                        allow = true;
                        for (String variant : lvariant)
                        {
                            for (String current : _current)
                            {
                                if (variant.equals(current))
                                {
                                    allow = false;
                                    break;
                                }
                                // Closeness uses the same calculators and thresholds as phase 2,
                                // so a name that could match one in progress waits for that call
                                // to store its result.
                                if (_calhelper.isClose(variant, current))
                                {
                                    allow = false;
                                    break;
                                }
                            }
                        }
                        if (!allow)
                        {
                            try
                            {
                                _current.wait();
                            }
                            catch (InterruptedException iex)
                            {
                                throw new VariantException(iex);
                            }
                        }
                    }
                    // The names are registered only once none of them clashes, and the finally
                    // block below removes them again however the method ends.
                    for (String variant : lvariant)
                    {
                        _current.add(variant);
                    }
                }
            }
            long time = System.currentTimeMillis();
            Float similarity = null;
            try
            {
                boolean matched = false;
                // The labelled loop runs at most once; it exists so any phase can jump to phase 3
                // and storing with a single break.
                phase_loop:
                while (true)
                {
                    // phase 1: "exact" match
                    for (String variant : lvariant)
                    {
                        // Every input name is tried in turn, and outside explain mode the first
                        // name with any hit decides, taking the first variant returned.
                        List<Variant> lv = _store.getVariantsByVariant(variant, type);
                        if (lexplain != null)
                        {
                            lexplain.add("- phase 1] \"exact\" match: <b>" + lv.size() + "</b> variants (could contain duplicates)");
                        }
                        if (!lv.isEmpty())
                        {
                            if (lexplain == null)
                            {
                                result = lv.get(0);
                                // Similarity -2 marks an exact match in the log line, -1 marks an
                                // original, and any other value is a calculator score.
                                similarity = -2f;
                                _counts[1].incrementAndGet();
                                break phase_loop;
                            }
                            else
                            {
                                if (!matched)
                                {
                                    lexplain.add(true);
                                }
                                matched = true;
                                lexplain.addAll(lv);
                            }
                        }
                    }
                    // phase 2.0: only types normalized through distance
                    if (type != null && Arrays.binarySearch(_ntd, type) < 0)
                    {
                        // return at phase 3.0
                        break phase_loop;
                    }
                    if (lexplain != null)
                    {
                        lexplain.add("- phase 2] similarity distance match:");
                    }
                    // Without selectors each name gets its own selector signatures and a fresh set
                    // of tested candidates. With selectors only the first name runs them, and each
                    // later name is scored once against the candidates the first name gathered.
                    boolean bselectornext = false;
                    Set<Variant> svarat = null; // tested for distance
                    for (String variant : lvariant)
                    {
                        Collection<String> lselsig = null;
                        if (!bselectornext)
                        {
                            svarat = new HashSet<>();
                            // phase 2.1: selectors
                            if (lselector == null) // lselector could be empty
                            {
                                lselsig = _store.getSelectorsSignatures(variant);
                            }
                            else
                            {
                                lselsig = lselector;
                            }
                            if (lexplain != null)
                            {
                                lexplain.add("- signature selectors: <b>" + lselsig.size() + "</b>");
                            }
                        }
                        else
                        {
                            lselsig = new ArrayList<String>()
                            {{
                                add("dummy"); // single pass over the already selected variants
                            }};
                        }
                        for (String selsig : lselsig)
                        {
                            // phase 2.2: selection
                            Set<Variant> svar = null;
                            if (!bselectornext)
                            {
                                // Candidates come from the store by selector signature, optionally
                                // limited by the boundary array, which is passed on unchanged.
                                List<Variant> lv = _store.getVariantsByVariantSignature(selsig, boundary);
                                if (lexplain == null)
                                {
                                    _counts[3].addAndGet(lv.size());
                                }
                                else
                                {
                                    lexplain.add("- selector <b>" + selsig + "</b> selects: <b>" + lv.size() + "</b> variants (could contain duplicates)");
                                }
                                svar = new HashSet<>(lv);
                                if (lexplain != null)
                                {
                                    lexplain.add("- after removing duplicates: <b>" + svar.size() + "</b> variants");
                                }
                                // Candidates already scored under an earlier selector for the same
                                // name are removed so each is scored at most once per name.
                                svar.removeAll(svarat);
                                if (lexplain != null)
                                {
                                    lexplain.add("- after removing variants already tested for distance: <b>" + svar.size() + "</b> variants");
                                }
                            }
                            else
                            {
                                svar = svarat;
                            }
                            // phase 2.3: similarity analysis
                            if (svar.isEmpty())
                            {
                                continue; // for(selsig)
                            }

                            // The returned list is sorted with threshold-passing entries first, so
                            // only the first entry needs checking for a match.
                            List<Calculation> lcal = _calhelper.calculate(variant, svar);
                            if (!lcal.isEmpty())
                            {
                                Calculation cal = lcal.get(0);
                                if (cal.isTop())
                                {
                                    if (lexplain == null)
                                    {
                                        result = cal.getVariant();
                                        similarity = cal.getDistance();
                                        _counts[2].incrementAndGet();
                                        break phase_loop;
                                    }
                                    else
                                    {
                                        if (!matched)
                                        {
                                            lexplain.add(true);
                                        }
                                        matched = true;
                                        lexplain.addAll(lcal);
                                    }
                                    // return only top element
                                }
                            }
                            if (lexplain != null)
                            {
                                lexplain.addAll(lcal);
                            }
                            // The set of tested candidates grows only while selectors run; later
                            // names reuse it, so it is not extended then.
                            if (!bselectornext)
                            {
                                svarat.addAll(svar);
                            }
                        }
                        // The switch happens after the first name has run all selectors, so only
                        // later names take the single pass.
                        if (lselector != null)
                        {
                            if (!bselectornext)
                            {
                                // selectors replaces the need to loop
                                bselectornext = true;
                            }
                        }
                    }
                    // return at phase 3.0
                    break phase_loop;
                }
                // phase 3.0: original
                if (result == null) // when exiting selector loop
                {
                    if (lexplain == null)
                    {
                        // The placeholder has id -1, which the store step below treats as "no
                        // existing variant".
                        result = new Variant(-1, -1, null, null, "this variant is original", null);
                        similarity = -1f;
                        _counts[4].incrementAndGet();
                    }
                    else
                    {
                        lexplain.add("- phase 3] original:");
                        if (!matched)
                        {
                            lexplain.add(true);
                            lexplain.add(new Variant(-1, -1, null, null, "this variant is original", null));
                        }
                    }
                }
                // store
                if (lstore != null)
                {
                    // Each given variant is stored against the current result id; when that id is
                    // -1 the result is replaced by one built from the two numbers the store
                    // returns, so later entries go against the new record. Example: with bname and
                    // name given and no match, bname creates the record and name is stored against
                    // it.
                    for (Variant store : lstore)
                    {
                        int id = result.getId();
                        long[] r = _store.store(id, store.getType(), store.getSource(), store.getVariant());
                        if (result.getId() == -1)
                        {
                            result = new Variant(r[0], (int) r[1], null, null, null, null);
                        }
                    }
                }
                if (lexplain == null)
                {
                    // The log line gives the inputs, the result id and text, the similarity code
                    // and the elapsed milliseconds.
                    LOGGER.info("normalize({}): return {} {} at {} in {}ms", lvariant, result.getId(), result.getVariant(), similarity, System.currentTimeMillis() - time);
                }
            }
            catch (DatabaseException dbex)
            {
                throw new VariantException(dbex);
            }
        }
        finally
        {
            if (_current != null)
            {
                // Removal and notifyAll share one lock, so waiters re-check only after these names
                // are gone.
                synchronized (_current)
                {
                    for (String variant : lvariant)
                    {
                        _current.remove(variant);
                    }
                    _current.notifyAll();
                }
            }
        }
        if (lexplain != null)
        {
            lexplain.add("end");
        }
        return result;
    }

    //
    public List<String> getStatistics()
    {
        List<String> result = new ArrayList<>();
        result.add("variant normalize");
        result.add("- rssitem: #<b>" + _counts[0].get() + "</b>");
        result.add("hits");
        // Selection counts in slot 3 are left out of the total, since they count candidates and
        // not decided names. Example: 3 exact, 1 distance and 0 original give a total of 4 and
        // shares of 75.000000%, 25.000000% and 0.000000%.
        int total = _counts[1].get() + _counts[2].get() + _counts[4].get();
        // A zero total prints "undefined" instead of dividing by zero.
        result.add("- match: decisive #<b>" + _counts[1].get() + "</b> turns, <i>" + (total == 0 ?
                "undefined" :
                String.format("%1$.6f", 100D * _counts[1].get() / total)) + "%</i>");
        result.add("- distance: decisive #<b>" + _counts[2].get() + "</b> turns, <i>" + (total == 0 ?
                "undefined" :
                String.format("%1$.6f", 100D * _counts[2].get() / total)) + "%</i>; selected #<b>" + _counts[3].get() + "</b> items");
        result.add("- original: decisive #<b>" + _counts[4].get() + "</b> turns, <i>" + (total == 0 ?
                "undefined" :
                String.format("%1$.6f", 100D * _counts[4].get() / total)) + "%</i>");
        result.add("- total: <b>" + total + "</b>, <i>100%</i>");
        return result;
    }

    // variables
    private final static Logger LOGGER = LogManager.getLogger(VariantNormalize.class);

    /**
     * Created at class load; the mutable fields below are shared by all threads calling the
     * singleton.
     */
    private final static VariantNormalize _instance = new VariantNormalize();
    private NormalizeStore _store;
    /**
     * Type ids whose names may also be matched by distance, sorted for binarySearch; null means
     * not initialised.
     */
    private String[] _ntd; // normalize through distance, sorted
    private CalculatorHelper _calhelper;
    /**
     * Names that normalize() calls are working on right now; the list's monitor guards it and is
     * used for waiting.
     */
    private List<String> _current = new ArrayList<>();
    /**
     * Created in init() and set to null in term(), so normalize and statistics calls need an
     * initialised instance.
     */
    private AtomicInteger[] _counts;
    private SignatureHelper _sighelper;

    //
    private final static class Calculator
    {

        //
        private Calculator(File matrix,
                           Distance distance,
                           float threshold,
                           Character.UnicodeBlock[] aubleft,
                           Character.UnicodeBlock[] aubright)
        {
            _name = matrix.getName();
            _distance = distance;
            _threshold = threshold;
            // Either both block lists are given or both are null; null on both sides marks the
            // default calculator, which isValidFor must not be called on.
            if (aubleft == null && aubright != null || aubleft != null && aubright == null)
            {
                throw new AssertionError(); // ok
            }
            _aubleft = aubleft;
            _aubright = aubright;
        }

        //
        private boolean isValidFor(Character.UnicodeBlock ubleft,
                                   Character.UnicodeBlock ubright)
        {
            // Pairs are matched in either direction: with sources CYRILLIC and targets
            // BASIC_LATIN, a Latin name against a Cyrillic one is accepted as well as the reverse.
            for (int i = 0; i < _aubleft.length; i += 1)
            {
                if (_aubleft[i] == ubleft)
                {
                    for (int j = 0; j < _aubright.length; j += 1)
                    {
                        if (_aubright[j] == ubright)
                        {
                            return true;
                        }
                    }
                }
                if (_aubleft[i] == ubright)
                {
                    for (int j = 0; j < _aubright.length; j += 1)
                    {
                        if (_aubright[j] == ubleft)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        //
        private float calculate(String variant,
                                String var)
        {
            // The score is a similarity: higher means closer, which is why isTop compares it with
            // >= against the threshold.
            return _distance.LDsimpbp(variant, var);
        }

        // variables
        private String _name;
        private Distance _distance;
        private float _threshold;
        private Character.UnicodeBlock[] _aubleft;
        private Character.UnicodeBlock[] _aubright;

    }

    //
    private final static class CalculatorHelper
    {

        //
        private CalculatorHelper(String ponderationpath) throws VariantException
        {
            // read matrices
            File fp = new File(ponderationpath, "ponderation");
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(fp))
            {
                p.load(fis);
            }
            catch (IOException ioex)
            {
                throw new VariantException(ioex);
            }
            // Distance objects are keyed by matrix file name, so calculators that share a matrix
            // share one instance.
            Map<String, Distance> msd = new HashMap<>(); // instanciate only once
            for (Map.Entry<Object, Object> pe : p.entrySet())
            {
                String key = (String) pe.getKey();
                String val = (String) pe.getValue();
                // Each entry is grouped by a prefix: prefix.filename, prefix.threshold,
                // prefix.sources and prefix.targets. A group without a threshold fails in
                // Float.parseFloat.
                if (key.endsWith(".filename"))
                {
                    String nkey = key.replace(".filename", "");
                    String filename = val;
                    float threshold = Float.parseFloat(p.getProperty(nkey + ".threshold"));
                    String sources = p.getProperty(nkey + ".sources");
                    String targets = p.getProperty(nkey + ".targets");
                    Distance d = msd.get(filename);
                    if (d == null)
                    {
                        d = new Distance(new File(ponderationpath, filename).getAbsolutePath());
                        msd.put(filename, d);
                    }
                    // default is first
                    if ("default".equals(sources) && "default".equals(targets))
                    {
                        _lcalculator.add(0, new Calculator(new File(ponderationpath, filename), d, threshold, null, null));
                    }
                    else
                    {
                        List<Character.UnicodeBlock> lubleft = new ArrayList<>();
                        // Sources and targets are comma-separated Unicode block names, and
                        // Character.UnicodeBlock.forName rejects unknown names with an
                        // IllegalArgumentException.
                        for (String source : sources.split(","))
                        {
                            lubleft.add(Character.UnicodeBlock.forName(source));
                        }
                        List<Character.UnicodeBlock> lubright = new ArrayList<>();
                        for (String target : targets.split(","))
                        {
                            lubright.add(Character.UnicodeBlock.forName(target));
                        }
                        _lcalculator.add(new Calculator(new File(ponderationpath, filename), d, threshold, lubleft.toArray(new Character.UnicodeBlock[0]), lubright.toArray(new Character.UnicodeBlock[0])));
                    }
                }
            }
            // The entry count covers every property line, so it is higher than the calculator
            // count.
            LOGGER.info("ponderation file [{}] #[{}] entries made #[{}] distance calculators", fp.getAbsolutePath(), p.entrySet().size(), _lcalculator.size());
        }

        //
        private List<Calculation> calculate(String variant,
                                            Collection<Variant> cvariant)
        {
            List<Calculation> result = new ArrayList<>();
            for (Variant var : cvariant)
            {
                // Each candidate gets two scores per matching calculator, tagged with that
                // candidate so the caller can read the matched variant.
                List<Calculation> lcal = calculate(variant, var.getVariant());
                for (Calculation cal : lcal)
                {
                    cal.setVariant(var);
                }
                result.addAll(lcal);
            }
            // Threshold-passing results come first, then higher scores first; with threshold 0.9,
            // a passing 0.91 sorts before a failing 0.95.
            Collections.sort(result, new Comparator<Calculation>()
            {
                @Override
                public int compare(Calculation o0,
                                   Calculation o1)
                {
                    int result = Boolean.compare(o1.isTop(), o0.isTop());
                    if (result == 0)
                    {
                        result = Float.compare(o1.getDistance(), o0.getDistance());
                    }
                    return result;
                }

            });
            return result;
        }

        //
        private List<Calculation> calculate(String variant,
                                            String var)
        {
            List<Calculation> result = new ArrayList<>();
            // The script is judged only by the first character of each name, so both names must be
            // non-empty.
            Character.UnicodeBlock ubleft = Character.UnicodeBlock.of(variant.charAt(0));
            Character.UnicodeBlock ubright = Character.UnicodeBlock.of(var.charAt(0));
            // dont default
            for (int i = 1; i < _lcalculator.size(); i += 1)
            {
                Calculator cal = _lcalculator.get(i);
                if (cal.isValidFor(ubleft, ubright))
                {
                    // Scoring runs in both argument orders, and both scores are kept as separate
                    // Calculation entries.
                    float f = cal.calculate(variant, var);
                    result.add(new Calculation(cal, f));
                    f = cal.calculate(var, variant);
                    result.add(new Calculation(cal, f));
                }
            }
            // default if nothing found
            if (result.isEmpty())
            {
                Calculator cal = _lcalculator.get(0);
                float f = cal.calculate(variant, var);
                result.add(new Calculation(cal, f));
                f = cal.calculate(var, variant);
                result.add(new Calculation(cal, f));
            }
            return result;
        }

        //
        private boolean isClose(String variant,
                                String var)
        {
            // Any single score at or above its calculator's threshold counts as close, whichever
            // direction or calculator produced it.
            List<Calculation> lcal = calculate(variant, var);
            for (Calculation cal : lcal)
            {
                if (cal.isTop())
                {
                    return true;
                }
            }
            return false;
        }

        // variables
        private List<Calculator> _lcalculator = new ArrayList<>();

    }

    //
    public final static class Calculation
    {

        //
        private Calculation(Calculator calculator,
                            float distance)
        {
            _calculator = calculator;
            _distance = distance;
        }

        //
        private boolean isTop()
        {
            // Passing means the score reached the calculator's own threshold, so different
            // calculators can pass at different scores.
            return _distance >= _calculator._threshold;
        }

        //
        public String getCalculatorName()
        {
            return _calculator._name;
        }

        //
        public float getCalculatorThreshold()
        {
            return _calculator._threshold;
        }

        //
        private void setVariant(Variant variant)
        {
            _variant = variant;
        }

        //
        public Variant getVariant()
        {
            return _variant;
        }

        //
        public float getDistance()
        {
            return _distance;
        }

        // variables
        private Calculator _calculator;
        /**
         * Set only by the candidate version of calculate; Calculation objects built for isClose
         * keep a null variant.
         */
        private Variant _variant;
        private float _distance;

    }

}
