package it.jrc.lt.core.termextraction;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.lt.core.document.TextDocument;
import it.jrc.lt.core.strings.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * RAKE algorithm
 */
public class RakeService extends TermExtractionService {

	/**
	 * All the possible "score factors" for the single tokens include {deg(t); deg(t)/freq(t); freq(t)}.
	 * It is possible to choose the ranking method, depending on these values.
	 */
	private static final class RankingMetric {
		String alias;

		public RankingMetric(String alias) {
			this.alias = alias;
		}

		/**
		 * Aliases are matched exactly and are case-sensitive in getMetric.
		 */
		final static RankingMetric DEG_FREQ_RATIO = new RankingMetric("DEGFREQ"); // the default value
		final static RankingMetric DEG = new RankingMetric("DEG");
		final static RankingMetric FREQ = new RankingMetric("FREQ");

		final static RankingMetric[] METRICS =  {DEG_FREQ_RATIO, DEG, FREQ};
		final static HashMap<String, RankingMetric> myMetrics = new HashMap<String, RankingMetric>();

		static {
			for(RankingMetric m : METRICS) 
				myMetrics.put(m.alias, m);
		}

		static RankingMetric getMetric(String s) {
			return myMetrics.get(s);
		}
	}

	public static final RankingMetric DEFAULT_RANKING_METRIC = RankingMetric.DEG_FREQ_RATIO;
	public static final boolean DEFAULT_SCORE_NORMALIZATION = false;

	private RankingMetric currentMetric = DEFAULT_RANKING_METRIC;
	/**
	 * This must be kept in sync with currentMetric. setSpecificFeatures reassigns both together.
	 */
	private TokenScorer currentTokenScorer = getTokenScorer(currentMetric);
	private boolean scoreNormalization = DEFAULT_SCORE_NORMALIZATION;

	private static final class RakeConfigFeatures {
		static final ConfigurationFeature TOKEN_METRIC = ConfigurationFeature.createFeature("TOKEN_METRIC", false, DEFAULT_RANKING_METRIC.alias);
		static final ConfigurationFeature NORMALIZATION = ConfigurationFeature.createFeature("NORMALIZATION", false, "false");

		static final ConfigurationFeature[] FEATURES = {TOKEN_METRIC, NORMALIZATION};

		static final List<ConfigurationFeature> myFeatures = new ArrayList<ConfigurationFeature>();

		static {
			for(ConfigurationFeature f : FEATURES)
				myFeatures.add(f);
		}
	}

	public boolean useScoreNormalization() {
		return this.scoreNormalization;
	}

	@Override
	public String getName() {
		return "RakeService";
	}

	@Override
	public String getDescription() {
		return "RakeService: implements RAKE algorithm";
	}

	@Override
	protected List<ConfigurationFeature> getSpecificConfigurationFeatures() {
		return RakeConfigFeatures.myFeatures;
	}

	@Override
	protected void setSpecificFeatures(Configuration myConfiguration) throws TermExtractionServiceException {
		currentMetric = RankingMetric.getMetric(myConfiguration.getFeature(RakeConfigFeatures.TOKEN_METRIC.getName()));
		// An unknown alias leaves currentMetric null; getTokenScorer then returns null.
		if (currentMetric == null)
			loggerMessageAndExit("The alias of the Word Ranking Method: " + 
					myConfiguration.getFeature(RakeConfigFeatures.TOKEN_METRIC.getName()) + " is invalid");
		currentTokenScorer = getTokenScorer(currentMetric);

		// Only the exact string "true" enables normalization, and it is never reset to false.
		if (myConfiguration.getFeature(RakeConfigFeatures.NORMALIZATION.getName()).compareTo("true") == 0)
			this.scoreNormalization = true;
	}

	/**
	 * Accessory specific class to deal with words in candidate terms.
	 * Frequency and degree of a word, accumulated over all documents.
	 */
	private class WordInfo {
		// How many candidate phrases the word appears in.
		int freq;
		// The degree of a word is the sum of the lengths of the phrases where it occurs.
		int degree;

		WordInfo(int f, int d) {
			freq = f;
			degree = d;
		}

		void incrementFreqDegree(int f, int d) {
			freq += f;
			degree += d;
		}
	}

	@Override
	public List<Term> extractTerms(Iterator<TextDocument> dIterator, Properties parameters) throws TermExtractionServiceException {

		// Create a map to store information about the words
		HashMap<String, WordInfo> wInfo = new HashMap<String, WordInfo>();
		// This is the map of candidate phrases.

		HashMap<String, TermStatInfo> candidates = new HashMap<String, TermStatInfo>();

		// update counters from documents
		int numDoc = 0;
		while(dIterator.hasNext()){
			TextDocument myDoc = dIterator.next();
			// The loader gives null for a file it could not read or interpret: skip it.
			if (myDoc == null) continue;
			List<String[]> tokens = myTextProcessor().normalizeAll(myDoc);
			update(tokens, myDoc.getMetadata().getLanguage().getISOCode(), wInfo, candidates);
			numDoc++;
		}

		// score calc and term content creation
		List<Term> output = extractAndRank(candidates, wInfo, numDoc);

		// sort the list of terms in descending order
		Collections.sort(output);

		return output;
	}

	private abstract class TokenScorer {
		abstract double score(WordInfo wi);
	}

	private class DEG extends TokenScorer {
		@Override
		public double score(WordInfo wi) {
			return wi.degree;
		}		
	}

	private class FREQ extends TokenScorer {
		@Override
		public double score(WordInfo wi) {
			return wi.freq;
		}		
	}

	private class DEGFREQ extends TokenScorer {

		@Override
		public double score(WordInfo wi) {
			// freq is at least 1 for any stored word, so the division is defined.
			return (double)wi.degree/wi.freq;
		}
	}

	/*
	 * The score of a candidate phrase is the sum of the scores of its tokens,
	 * optionally weighted by its document frequency ratio.
	 */
	private List<Term> extractAndRank(HashMap<String, TermStatInfo> candidates, HashMap<String, WordInfo> wInfo, int numDoc) {

		List<Term> terms = new ArrayList<Term>();
		Iterator<String> it1 = candidates.keySet().iterator();
		while (it1.hasNext()) {
			String nextCandidate = it1.next();
			TermStatInfo tInfo = candidates.get(nextCandidate);
			if (tInfo.getTotalFrequency() >= FREQUENCY_TRESHOLD ) {

				String[] tokens = nextCandidate.split(" ");
				double score = 0d;
				int len = tokens.length;
				for (int i=0; i<len; i++) {
					// Every token of a candidate was registered in wInfo during update, so the
					// lookup finds it.
					score += currentTokenScorer.score(wInfo.get(tokens[i]));
				}
				// consider document frequency
				if (useScoreNormalization())
					score *= (double)(candidates.get(nextCandidate).getDocFreq())/numDoc;
				terms.add(new Term(nextCandidate, score));
			}
		}

		return terms;
	}

	/**
	 * Whether s is one of the content words of the input text, i.e. words within the length limits
	 * that are not stop words AND are not excluded based on their containing only non-alphanumeric
	 * characters (optional).
	 * 
	 * @param s
	 * @param langCode
	 * @return true if s is a content word
	 */
	private boolean isContentWord(String s, String langCode) {
		if (s.length() < this.getMinLengthOfTerm() || s.length() > this.getMaxLengthOfTerm())
			return false;
		if (myStopwordProcessor.isStopword(s, langCode))
			return false;
		if (leadingNonalphnumSymbolRemovalActive() && StringUtils.containsOnlyNonAlphaNumeric(s))
			return false;
		return true;
	}

	/**
	 * Scan the tokens and add new candidates to the map candidates if they satisfy the general constraints.
	 * Candidates are taken from runs of consecutive content words; frequency and degree of their words
	 * are updated in wInfo.
	 * 
	 * @param tokens
	 * @param langCode
	 * @param wInfo
	 * @param candidates 
	 */
	private void update(List<String[]> tokens, String langCode,
			HashMap<String, WordInfo> wInfo,
			HashMap<String,TermStatInfo> candidates) {
		HashSet<String> inDocument = new HashSet<String>();
		int numTokensConsumed = 0;

		for (String[] region : tokens) {
			if (CUT_OFF_TEXT && numTokensConsumed >= CUT_OFF_VAL)
				break;

			int numTokens = region.length;
			numTokensConsumed += numTokens;

			int i = 0;
			while (i < numTokens) {
				if (!isContentWord(region[i], langCode)) {
					i++;
					continue;
				}
				int end = i;
				// end becomes one past the last consecutive content word, so i..end-1 is the run.
				while (end < numTokens && isContentWord(region[end], langCode)) {
					end++;
				}
				// length of the run of content words
				int lenRegion = end - i;
				// The set is shared by all windows in this run, so a word's frequency and degree
				// rise at most once per run, from the first valid window that holds it.
				HashSet<String> tokensExploited = new HashSet<String>();
				// go through the current region
				for (int start=i; start < end; start++) {
					// Each run yields only windows of one length: the run length capped at
					// getMaxNumTokens. Runs shorter than getMinNumTokens yield nothing.
					int fLen = Math.min(lenRegion, this.getMaxNumTokens());
					// for each n-gram of length fLen in the current region
					if (fLen >= this.getMinNumTokens() && start+fLen-1 < end) {
						if (isValidTerm(region,start,start+fLen-1,langCode)) {
							String t = StringUtils.createSubstring(region, start, start+fLen-1);
							// update information for each token in the phrase
							for (int startIN = start; startIN < start+fLen; startIN++) {
								String myToken = region[startIN];
								// only one occurrence per token in the phrase is considered
								if (!tokensExploited.contains(myToken)) {
									WordInfo myInfo = wInfo.get(myToken);
									if (myInfo == null)
										wInfo.put(myToken, new WordInfo(1,fLen));
									else
										myInfo.incrementFreqDegree(1,fLen);
									tokensExploited.add(myToken);
								}
							}
							TermStatInfo info = candidates.get(t);
							if (info != null) {
								info.incrementTotalFreq();
							} else {
								candidates.put(t, new TermStatInfo(1,0));
							}
							inDocument.add(t);
						}	
					}
				}
				// The scan resumes after the run; the token at end is not a content word.
				i = end;
			}
		}
		// update document frequency
		for (String s : inDocument) {
			candidates.get(s).incrementDocFreq();
		}
	}

	/**
	 * Returns null for an unrecognized metric.
	 */
	TokenScorer getTokenScorer(RankingMetric m) {
		if (m == RankingMetric.DEG_FREQ_RATIO)
			return new DEGFREQ();
		else if (m == RankingMetric.DEG)
			return new DEG();
		else if (m == RankingMetric.FREQ)
			return new FREQ();
		return null;
	}

	protected RakeService() { }
}
