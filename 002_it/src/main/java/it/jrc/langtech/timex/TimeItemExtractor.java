/*
 * Finds temporal expressions in a document's title and content, normalizes them and returns them
 * as event items. The constructor prepares three things: a grammar interpreter with timex-specific
 * settings, a normalizer loaded from a mapping file, and a tokenizer. If any of that setup fails,
 * the normalizer stays null and extraction returns null. extractItems picks a path by document
 * type: either the content is processed in one pass, or its grammar matches are first grouped by
 * sentence. Both paths then take the content's utterance time, drop content items overlapping it,
 * may move the reference date to it, and parse the title against that date. Title items come first
 * in the result, followed by content items.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.nexus.ItemExtractor;
import it.jrc.langtech.nexus.entity.EventItem;
import it.jrc.langtech.nexus.entity.ProcessedDocument;
import it.jrc.langtech.nexus.entity.ProcessedDocumentWithSentencePositions;
import it.jrc.langtech.nexus.entity.TimexEventItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TimeItemExtractor extends ItemExtractor {

    protected static Logger logger = Logger.getLogger(TimeItemExtractor.class);
    /**
     * Null after a failed construction; both extraction methods test it and return null in that
     * case.
     */
    protected Timex2Normalization extractor; // loads the Timex2 mapping file
    protected AbstractTokenizer myTokenizer;
    protected GrammarInterpreter myGInt;
    protected Locale loc;

    /**
     * Constructor: reads the grammars
     */
    public TimeItemExtractor(String mapfname, String locale, Properties pro) {
        try {
            Properties pro1 = new Properties();
            pro1.putAll(pro);
            // The copy leaves the caller's properties untouched while pointing the grammar at the
            // timex grammar file and at a config directory with the suffix _timex added, e.g. conf
            // becomes conf_timex.
            pro1.setProperty("CascadedGrammarFile", pro.getProperty("CascadedGrammarFileTimex"));
            pro1.setProperty("ModuleConfigDirectory", pro.getProperty("ModuleConfigDirectory") + "_timex");

            extractor = new Timex2Normalization(new File(mapfname));
            loc = new Locale(locale);
            myGInt = new GrammarInterpreter();
            // A false launch is turned into an exception so it reaches the same handler as the
            // other setup errors, leaving extractor null.
            if (!myGInt.launch(pro1)) {
                throw new Exception("Cannot initialize the timex grammar in TimeItemExtractor constructor ");
            }
            myGInt.setDebugAllGrammarsModusOff();
            myGInt.setDebugModusOff();
            myTokenizer = AbstractTokenizer.createInstance("basicTokenizer");
            myTokenizer.readFromFile(pro.getProperty("basic_tokenizer"));

        } catch (IOException ex) {
            Logger.getLogger(TimeItemExtractor.class.getName()).log(Level.FATAL, "TimeItemExtractor creation error: " + ex.getMessage(), ex);
            extractor = null;
        } catch (Throwable e) {
            extractor = null;
            Logger.getLogger(TimeItemExtractor.class.getName()).log(Level.FATAL, "TimeItemExtractor creation error (n.2): " + e.getMessage(), e);
        }

    }

    /**
     * Runs the grammar and the normalizer on one string and returns its items tagged with
     * positionFlag (the callers pass 1 for content and -1 for title). detectedTime is a one-slot
     * out-parameter that receives the first utterance-time candidate the normalizer puts into
     * outCred, or null. Blank or null text yields an empty list and leaves detectedTime untouched;
     * any error is logged and also yields an empty list.
     */
    protected ArrayList<GenericTimexItem> timexString(int positionFlag, boolean isContent, String text, java.util.Date date, GenericTimexItem[] detectedTime) throws Exception {

        try {

            if (text == null || text.trim().length() == 0) {
                return new ArrayList<GenericTimexItem>();
            }

            InputFSDArrayList fsa = myGInt.applyOnText(text.toCharArray());

            ArrayList<GenericTimexItem> outCred = new ArrayList<GenericTimexItem>(1);

            ArrayList<GenericTimexItem> R = extractor.getNormalized_timex(isContent, date, fsa, text, myTokenizer, myGInt, loc, outCred);

            if (outCred.size() > 0) {
                detectedTime[0] = outCred.get(0);
            } else {
                detectedTime[0] = null;
            }

            for (GenericTimexItem gti : R) {
                gti.setPositionFlag(positionFlag);
            }

            return R;
        } catch (Throwable e) {
            Logger.getLogger(this.getClass().getName()).error("TIMEX ERROR \r\n==============================\r\n STRING:" + text + "\r\n" + e.getMessage(), e);
            Logger.getLogger(this.getClass().getName()).error("STACK TRACE:");
            for (int i = 0; i < e.getStackTrace().length; ++i) {
                // The stack frames go through the static logger at debug level, so they appear
                // only when debug logging is enabled.
                logger.debug("          " + e.getStackTrace()[i].toString());
            }
            Logger.getLogger(this.getClass().getName()).error("------------------------------");
            return new ArrayList<GenericTimexItem>();
        }
    }

    /**
     * Removes, in place, every item whose start or end offset lies inside ti's inclusive range; a
     * ti ending at 0 removes nothing. Example: ti 10..20 removes 5..12 and 18..30 but keeps 5..25,
     * since neither of that item's ends lies inside.
     */
    protected void removeIntersectionTimeItems(ArrayList<GenericTimexItem> agtt, GenericTimexItem ti) {
        if (ti.getPosTo() == 0) {
            return;
        }

        Iterator<GenericTimexItem> gti = agtt.iterator();

        while (gti.hasNext()) {
            GenericTimexItem gt = gti.next();

            if ((ti.getPosFrom() <= gt.getPosFrom() && ti.getPosTo() >= gt.getPosFrom()) || (ti.getPosFrom() <= gt.getPosTo() && ti.getPosTo() >= gt.getPosTo())) {
                gti.remove();
            }

        }

    }

    /**
     * Extracts the time items from the <b>content</b> and from the
     * <b>title</b>.
     */
    public ArrayList<EventItem> extractItemsWithoutSentences(ProcessedDocument pd) throws Exception {

        if (extractor == null) {
            return null;
        }

        ArrayList<EventItem> result = new ArrayList<EventItem>();

        String tit = pd.getTitle();
        String content = pd.getContent();
        GenericTimexItem[] detectedTime = new GenericTimexItem[1];
        GenericTimexItem[] detectedTime1 = new GenericTimexItem[1];
        // The content is parsed against the unmodified document date.
        ArrayList<GenericTimexItem> agtc = timexString(1, true, content, pd.getDate(), detectedTime);

        java.util.Date docDate = pd.getDate();

        // If the content names its own utterance time, the title is resolved against that date
        // instead of the document date, when it is more than one day and at most 15 days away.
        if (detectedTime[0] != null) {
            removeIntersectionTimeItems(agtc, detectedTime[0]);
            Calendar c1 = GregorianCalendar.getInstance();
            c1.setTime(pd.getDate());

            // Example: an utterance time 3 days from the document date gives 259200000 ms, inside
            // the range from 86400000 (one day) to 1296000000 (15 days).
            long diff = Math.abs((detectedTime[0].getcalendar().getTimeInMillis() - c1.getTimeInMillis()));
            if (diff > 86400000 && diff <= 1296000000) {
                docDate = detectedTime[0].getcalendar().getTime();
            }
        }

        // The title's own utterance time, written to detectedTime1, is not used afterwards.
        ArrayList<GenericTimexItem> agtt = timexString(-1, false, tit, docDate, detectedTime1);

        //merge the two lists
        ArrayList<GenericTimexItem> alg = agtt;
        // alg is the same list as agtt, so title items come first, followed by content items.
        alg.addAll(agtc);

        //convert GenericTimexItem to TimexEventItem
        for (GenericTimexItem gti : alg) {
            result.add(new TimexEventItem(gti));
        }
        return result;
    }

    /**
     * Parses the content once and groups its grammar matches by sentence, so each extraction call
     * sees only the matches of one sentence or of a run of sentences joined by a spanning match.
     */
    public ArrayList<EventItem> extractItemsWithSentences(ProcessedDocumentWithSentencePositions pd) throws Exception {

        if (extractor == null) {
            return null;
        }

        ArrayList<EventItem> result = new ArrayList<EventItem>();

        /// sentence extraction
        ArrayList<GenericTimexItem> R = new ArrayList<GenericTimexItem>(20);
        GenericTimexItem docNewDate = null;
        GenericTimexItem[] detectedTime1 = new GenericTimexItem[1];

        String tit = pd.getTitle();
        String content = pd.getContent();

        if (content != null && content.trim().length() > 0) {

            InputFSDArrayList matches = myGInt.applyOnText(content.toCharArray());

            extractor.init1(pd.getDate(), matches, content, myTokenizer, myGInt, loc);

            int numDisj = matches.size();
            int nums = pd.getNumberSentences();

            InputFSDArrayList[] sentMatches = new InputFSDArrayList[nums];

            for (int i = 0; i < nums; ++i) {
                sentMatches[i] = new InputFSDArrayList();
            }

            HashSet<Integer> unitedWithNext = new HashSet<Integer>();

            for (int k = 0; k < numDisj; ++k) {
                InputFeatureStructureDisjunction currentDisj = matches.get(k);
                int sizeDisj = currentDisj.getLen();

                if (sizeDisj > 0) {
                    InputFeatureStructure fs = currentDisj.getFeatureStructure(0);
                    // A disjunction is placed by its first feature structure only: its start picks
                    // the sentence. A start outside 0..nums-1 leaves it out of every group, though
                    // it stays in matches for the utterance-time search.
                    int sn = pd.findSentence(fs.getStart());
                    int en = pd.findSentence(fs.getEnd());

                    if (sn >= 0 && sn < nums) {
                        sentMatches[sn].add(currentDisj);

                    }

                    // a match spanning several sentences joins them
                    if (en > sn) {
                        for (int i = sn; i < en; ++i) {
                            unitedWithNext.add(i);
                        }
                    }

                }

            }

            // Walking backwards lets chains collapse. With sentences 2 and 3 marked, sentence 4 is
            // first added to 3, then 3 (now holding 4) is added to 2, leaving all of them in group
            // 2 and groups 3 and 4 empty.
            for (int i = nums - 2; i >= 0; --i) {
                if (unitedWithNext.contains(i)) {
                    sentMatches[i].add(sentMatches[i + 1]);
                    sentMatches[i + 1].clear();
                }
            }

            // The utterance time is searched in all content matches. Each group is extracted
            // against the whole content, so offsets stay relative to it.
            Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, myTokenizer, loc, pd.getDate(), extractor.mappings);
            extraction.extractUtteranceTime(matches, content);
            docNewDate = extraction.getUtterance_time();

            for (int i = 0; i < nums; ++i) {

                if (!sentMatches[i].isEmpty()) {
                    R.addAll(extraction.extractItemsFromString(sentMatches[i], content));
                }
            }

            for (GenericTimexItem gti : R) {
                gti.setPositionFlag(1);
            }

        }

        java.util.Date docDate = pd.getDate();

        // As in the path without sentences, the utterance time replaces the document date only
        // when it is more than one day and at most 15 days away.
        if (docNewDate != null) {
            removeIntersectionTimeItems(R, docNewDate);

            Calendar c1 = GregorianCalendar.getInstance();
            c1.setTime(pd.getDate());

            long diff = Math.abs((docNewDate.getcalendar().getTimeInMillis() - c1.getTimeInMillis()));
            if (diff > 86400000 && diff <= 1296000000) {
                docDate = docNewDate.getcalendar().getTime();
            }
        }

        // The title bypasses sentence grouping and goes through timexString like in the other
        // path.
        ArrayList<GenericTimexItem> agtt = timexString(-1, false, tit, docDate, detectedTime1);

        //merge the two lists
        ArrayList<GenericTimexItem> alg = agtt;
        alg.addAll(R);

        //convert GenericTimexItem to TimexEventItem
        for (GenericTimexItem gti : alg) {
            result.add(new TimexEventItem(gti));
        }
        return result;
    }

    /**
     * Uses the sentence-aware extraction when sentence positions are available.
     */
    @Override
    public ArrayList<EventItem> extractItems(ProcessedDocument pd) throws Exception {

        if (!(pd instanceof ProcessedDocumentWithSentencePositions)) {
            return extractItemsWithoutSentences(pd);
        } else {
            return extractItemsWithSentences((ProcessedDocumentWithSentencePositions) pd);
        }

    }
}
