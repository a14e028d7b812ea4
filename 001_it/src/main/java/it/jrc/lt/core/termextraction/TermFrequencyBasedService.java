/*
 * Counts candidate terms as token n-grams over a stream of documents and ranks them by a frequency
 * metric chosen through configuration. extractTerms normalizes each document into token regions,
 * and getAndCountTerms adds each valid n-gram of every length in the configured range to one
 * shared map of TermStatInfo counts. Once the stream ends, computeTermScore drops rare terms and
 * scores the rest with currentTermScorer. setSpecificFeatures rebuilds that scorer when the metric
 * alias changes, so configuration must be applied before extraction for a metric other than TTF.
 */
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

public class TermFrequencyBasedService extends TermExtractionService {

	public static final String DEFAULT_RANKING_METRIC = "TTF";
	
	/**
	 * Fixed set of metric instances keyed by alias; getMetric does an exact, case-sensitive lookup
	 * and returns these same objects, so getTermScorer can compare them with ==, and an unknown
	 * alias gives null.
	 */
	private  static final class RankingMetric {
		
		String alias;
		public RankingMetric(String a) {
			alias = a;
		}
		
		final static RankingMetric TOTAL_TERM_FREQ = new RankingMetric("TTF");
		final static RankingMetric AVERAGE_TOTAL_TERM_FREQ = new RankingMetric("ATTF");
		final static RankingMetric TTF_IDF = new RankingMetric("TTF-IDF");
		final static RankingMetric TTF_DF = new RankingMetric("TTF-DF");
		final static RankingMetric DF = new RankingMetric("DF");
		final static RankingMetric IDF = new RankingMetric("IDF");
		
		final static RankingMetric[] METRICS = new RankingMetric[] {
			TOTAL_TERM_FREQ, AVERAGE_TOTAL_TERM_FREQ, TTF_IDF, TTF_DF, DF, IDF
		};
		
		final static HashMap<String, RankingMetric> myMetrics = new HashMap<String, RankingMetric>();
		static {
			for(RankingMetric m: METRICS)
				myMetrics.put(m.alias, m);
		}
		
		static RankingMetric getMetric(String s) {
			return myMetrics.get(s);
		}
		
	}
	
	private RankingMetric currentMetric = RankingMetric.TOTAL_TERM_FREQ;
		
	@Override
	public String getName() {
		return "TermFrequencyBasedService";
	}

	@Override
	public String getDescription() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TermFrequencyBasedService: computes a tf-based term scores, using ranking metric: ");
		sb.append(currentMetric);
		return sb.toString();
	}

	/**
	 * Counts every n-gram of exactly len tokens in one document, and windows never cross region
	 * boundaries: in a 5-token region with len 3 only starts 0 to 2 fit. Each occurrence raises
	 * the total frequency, while the document frequency rises once per distinct term per call,
	 * through the inDocument set.
	 */
	private void getAndCountTerms(int len,
			                      List<String[]> tokens, 
			                      final String langCode,
			                      HashMap<String, TermStatInfo> termInfos) {
		final HashSet<String> inDocument = new HashSet<String>();
		TermStatInfo tInfo = null;
		int numTokensConsumed = 0;
		for(String[] region: tokens) {
			// The limit is checked before each region, so a region that crosses it is still
			// counted whole: with a limit of 100 and regions of 60, 50 and 30 tokens, the first
			// two are read and the third is skipped.
			if ( CUT_OFF_TEXT && numTokensConsumed >= CUT_OFF_VAL) break;
			final int numTokens = region.length;
			numTokensConsumed += numTokens;
			for(int i = 0; i < numTokens; i++) {
				if ((i + len - 1) < numTokens && isValidTerm(region, i, i + len - 1, langCode)) { 
					final String t = StringUtils.createSubstring(region, i, i + len - 1);
					tInfo = termInfos.get(t);
					// A new term starts at total 1 and document frequency 0; the loop after the
					// regions gives it its first document count.
					if ( tInfo != null ) tInfo.incrementTotalFreq();
					else termInfos.put(t, new TermStatInfo(1,0));
					inDocument.add(t);
				}
			}
		}
		// The lookup cannot return null, since every term in inDocument was put into the map
		// above.
		for(String s: inDocument) 
			termInfos.get(s).incrementDocFreq();
	}
	
	@Override
	public List<Term> extractTerms(Iterator<TextDocument> dIterator,  Properties parameters)  throws TermExtractionServiceException {
		HashMap<String, TermStatInfo> termInfos = new HashMap<String, TermStatInfo>();
		int numDoc =0;
		while( dIterator.hasNext() ) {
			final TextDocument myDoc = dIterator.next();
			// The loader gives null for a file it could not read or interpret: skip it.
			if (myDoc == null) continue;
			final List<String[]> terms = myTextProcessor().normalizeAll(myDoc);
			// Each length is a separate pass over the same regions, so a 3-token term and the
			// 2-token terms inside it are all counted.
			for(int count = getMinNumTokens(); count <= getMaxNumTokens(); count++) { 
			    getAndCountTerms(count, terms, myDoc.getMetadata().getLanguage().getISOCode(), termInfos);
			}
			// Skipped null documents are not counted, so numDoc holds only the documents that were
			// read, and the document-frequency metrics divide by it.
			numDoc++;
		}
		final List<Term> output = computeTermScore(termInfos, numDoc);
		Collections.sort(output);
        return output;
	}
	
	/**
	 * Each subclass turns one term's counts into a score; for a term seen 6 times in 2 of 4
	 * documents, TTF gives 6, ATTF 3, TTF-IDF 6·ln 2 ≈ 4.16, TTF-DF 3, DF 0.5 and IDF ln 2 ≈ 0.69.
	 */
	private abstract class TermScorer {
		abstract double score(TermStatInfo info, int numDoc); 
	}
	
	private class TOTAL_TERM_FREQ extends TermScorer {
		public double score(TermStatInfo info, int numDoc) {
			 return info.getTotalFrequency();
		}
	}
	
	private class AVERAGE_TOTAL_TERM_FREQ extends TermScorer {
		public double score(TermStatInfo info, int numDoc) {
			 // getDocFreq returns a double, so this and the divisions below are floating-point.
			 return info.getTotalFrequency() / info.getDocFreq();
		}
	}
	
	private class TTF_IDF extends TermScorer {
		public double score(TermStatInfo info, int numDoc) {
			 return info.getTotalFrequency() * Math.log(numDoc / info.getDocFreq());
		}
	}
	
	private class TTF_DF extends TermScorer {
		public double score(TermStatInfo info, int numDoc) {
			 return info.getTotalFrequency() * (info.getDocFreq() / numDoc);
		}
	}
	
	private class DF extends TermScorer {
		public double score(TermStatInfo info, int numDoc) {
			 return (info.getDocFreq() / numDoc);
		}
	}
	
	private class IDF extends TermScorer {
		public double score(TermStatInfo info, int numDoc) {
			 return Math.log(numDoc / info.getDocFreq());
		}
	}
	
	private TermScorer currentTermScorer = null;
	{
		// Runs at construction after currentMetric has been set above, so a new service scores
		// with TTF until setSpecificFeatures picks another metric.
		currentTermScorer = getTermScorer(currentMetric);
	}
	
	private List<Term> computeTermScore(HashMap<String, TermStatInfo> termsInfo, int numDoc) {
		final List<Term> output = new ArrayList<Term>();
		for(Iterator<String> it = termsInfo.keySet().iterator(); it.hasNext(); ) {
			final String next = it.next();
			final TermStatInfo tInfo = termsInfo.get(next);
			final int myFreq = tInfo.getTotalFrequency();
			// Terms whose total frequency is below FREQUENCY_TRESHOLD are dropped before scoring
			// and never reach the sorted output.
			if ( myFreq < FREQUENCY_TRESHOLD ) continue;
			output.add( new Term(next, currentTermScorer.score(tInfo, numDoc)) );
		}
		return output;
	}
	
	/**
	 * Maps each metric instance to a fresh scorer by identity; any other value, including null,
	 * gives null.
	 */
	TermScorer getTermScorer( RankingMetric m) {
		if ( m == RankingMetric.TOTAL_TERM_FREQ ) 
			return new TOTAL_TERM_FREQ();
		else if ( m == RankingMetric.AVERAGE_TOTAL_TERM_FREQ ) 
			return new AVERAGE_TOTAL_TERM_FREQ();
		else if ( m == RankingMetric.TTF_IDF ) 
			return new TTF_IDF();
		else if (  m == RankingMetric.TTF_DF )
			return new TTF_DF();
		else if ( m == RankingMetric.DF ) 
			return new DF();
		else if (  m == RankingMetric.IDF)
			return new IDF();
		else 
			return null;
	}
	
	protected TermFrequencyBasedService() {}
	
	private static final class TFConfigFeatures {

		static final ConfigurationFeature METRIC = 
			               ConfigurationFeature.createFeature("METRIC", false, DEFAULT_RANKING_METRIC);
		
		static final ConfigurationFeature[] FEATURES = new ConfigurationFeature[] {
			METRIC
		};
		
		static final List<ConfigurationFeature> myFeatures = new ArrayList<ConfigurationFeature>();
		static {
			for(ConfigurationFeature f: FEATURES)
				myFeatures.add(f);
		}
	}
	
	@Override
	protected List<ConfigurationFeature> getSpecificConfigurationFeatures() {
		return TFConfigFeatures.myFeatures;
	}

	@Override
	protected void setSpecificFeatures(Configuration myConfiguration) throws TermExtractionServiceException {
		// An alias missing from RankingMetric's map leaves currentMetric null and leads to
		// loggerMessageAndExit.
		currentMetric = RankingMetric.getMetric(myConfiguration.getFeature(TFConfigFeatures.METRIC.getName()));
		if ( currentMetric == null ) 
			loggerMessageAndExit("The alias of the Term Ranking Method: " + 
					             myConfiguration.getFeature(TFConfigFeatures.METRIC.getName()) + " is invalid");
		// Rebuilt here because the scorer made at construction still reflects the default metric.
		currentTermScorer = getTermScorer(currentMetric);
	}
	
}
