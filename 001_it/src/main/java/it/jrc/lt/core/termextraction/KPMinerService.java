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

public class KPMinerService extends TermExtractionService {

	@Override
	public String getName() {
		return "KP-Miner";
	}

	@Override
	public String getDescription() {
		return "KP-Miner: implements a version of the KP-Miner algorithm";
	}

	// upper bound of the boost factor applied to multi-token terms
	public static double DEF_omega = 3.0;
	// number of consumed tokens after which no new candidate terms are added
	public static int DEF_cutOff = 400;
	// number of top terms whose score is refined
	public static int DEF_numOfTopTermsForRefining = 100;

	private double omega = DEF_omega;
	private int kpm_cutOff = DEF_cutOff;
	private int numOfTopTermsForRefining = DEF_numOfTopTermsForRefining;
	private static final class KPMinerConfigFeatures {
		
		static final ConfigurationFeature OMEGA = ConfigurationFeature.createFeature("OMEGA", false, Double.toString(DEF_omega));
		static final ConfigurationFeature KPM_CUTOFF = ConfigurationFeature.createFeature("KPM_CUTOFF", false, Integer.toString(DEF_cutOff));
		static final ConfigurationFeature MAXTERM = ConfigurationFeature.createFeature("MAXTERM", false, Integer.toString(DEF_numOfTopTermsForRefining));
		
		static final ConfigurationFeature FEATURES[] = {OMEGA, KPM_CUTOFF, MAXTERM};
		
		static final List<ConfigurationFeature> myFeatures = new ArrayList<ConfigurationFeature>();
		
		static {
			for(ConfigurationFeature f : FEATURES)
				myFeatures.add(f);
		}
	}

	@Override
	public List<Term> extractTerms(Iterator<TextDocument> dIterator,
			Properties parameters) throws TermExtractionServiceException {

		// Maps each candidate term string to its counts across all documents.
		HashMap<String, ExtendedTermStatInfo> termInfos = new HashMap<String, ExtendedTermStatInfo>();
		
		// update counters from documents
		int numDoc = 0;
		while(dIterator.hasNext()){
			TextDocument myDoc = dIterator.next();
			// The loader gives null for a file it could not read or interpret: skip it.
			if (myDoc == null) continue;
			List<String[]> terms = myTextProcessor().normalizeAll(myDoc);
			update(terms, myDoc.getMetadata().getLanguage().getISOCode(), termInfos);
			numDoc++;
		}
		
		// Scores are computed once all documents are read, because document frequency and the
		// boost need global counts.
		List<Term> output = computeTermScore(termInfos, numDoc);
		// sort the list of terms in descending order
		Collections.sort(output);
		
		// Refining works on the score-sorted list, so "top" means the highest scores. It updates
		// the frequencies in termInfos.
		List<Term> finalOutput = refineTermScores(output, termInfos, numDoc,
				numOfTopTermsForRefining);
		// sort the list again in descending order
		Collections.sort(finalOutput);
		return finalOutput;
	}

	/*
	 * Refine the final term score of the top terms.
	 * 
	 * For each top term, the frequency of every other top term that is a subphrase of it
	 * is decreased by its frequency (if not getting negative). The new score keeps the
	 * ratio between the original score and frequency; terms whose new score is not
	 * positive are discarded.
	 */
	private List<Term> refineTermScores(List<Term> terms, HashMap<String, ExtendedTermStatInfo> termInfos,
			int numDoc, int numTopTermsSpecified) {
		
		List<Term> finalOutput = new ArrayList<Term>();
		// get the number of keywords to consider
		int numTopTerms = Math.min(numTopTermsSpecified, terms.size());
		
		// tFactor[i] is score/frequency. For example, score 12 with frequency 4 gives 3, so a
		// reduced frequency of 2 rescores to 6.
		double[] tFactor = new double[numTopTerms];

		// array to save old frequencies
		int[] oldFreq = new int[numTopTerms];
		
		// store original frequency and calculate transformation factor in order to consider the original frequency
		for (int i=0; i<numTopTerms; i++) {
			String cTerm = terms.get(i).getString();
			oldFreq[i] = termInfos.get(cTerm).getTotalFrequency();
			// The frequency is at least FREQUENCY_TRESHOLD here; a zero frequency would give
			// Infinity or NaN.
			tFactor[i] = terms.get(i).getScore()/oldFreq[i];
		}
		
		// if there is a superterm update frequency of subterm 
		for (int i=0; i<numTopTerms; i++) {
			Term myTerm = terms.get(i);
			String cTerm = myTerm.getString();
			ExtendedTermStatInfo cTermInfo = termInfos.get(cTerm);
			// cTermFreq may already have been lowered by an earlier superterm, so the result
			// depends on list order.
			int cTermFreq = cTermInfo.getTotalFrequency();
			for (int j=0; j<numTopTerms; j++) {
				if (i != j) {
					String oTerm = terms.get(j).getString();
					if (StringUtils.isSubPhraseOf(oTerm, cTerm)) {
						ExtendedTermStatInfo oTermInfo = termInfos.get(oTerm);
						int oTermFreq = oTermInfo.getTotalFrequency();
						// The subtraction is skipped when it would go negative; a reduction to
						// exactly 0 removes the term below.
						if ((oTermFreq-cTermFreq) >= 0)
							oTermInfo.decreaseTotalFreqBy(cTermFreq); 
					}
				}
			}
		}
		
		// create the final output list
		for (int i=0; i<numTopTerms; i++) {
			Term myTerm = terms.get(i);
			String cTerm = myTerm.getString();
			double newScore = tFactor[i]*termInfos.get(cTerm).getTotalFrequency();	
			myTerm.setScore(newScore);
			if (newScore > 0)
				finalOutput.add(myTerm);
		}
				
		return finalOutput;
	}

	/**
	 * Scan the tokens and add new candidates to the map termInfos if they satisfy the general constraints.
	 * Frequencies, position indexes and document frequencies are updated for terms already known;
	 * new terms are added only within the first kpm_cutOff consumed tokens.
	 * 
	 * @param tokens
	 * @param langCode
	 * @param termInfos 
	 */
	private void update(List<String[]> tokens, String langCode,
			HashMap<String, ExtendedTermStatInfo> termInfos) {
		HashSet<String> inDocument = new HashSet<String>();
		
		int numTokensConsumed = 0;

		// Region numbers start at 1, so the position index is never 0 for a new term.
		int regionCount = 1;
		for (String[] region : tokens) {
			if (CUT_OFF_TEXT && numTokensConsumed >= CUT_OFF_VAL)
				break;
		
			int numTokens = region.length;
			// The count includes the current region before the cutoff test below, so terms in a
			// region that straddles kpm_cutOff are not added.
			numTokensConsumed += numTokens;
		
			// for each n-gram
			for (int len=this.getMinNumTokens(); len <= this.getMaxNumTokens(); len++) {
				for (int i=0; i<numTokens; i++) {
					// Only n-grams that fit inside a single region are considered. Terms never
					// span region boundaries.
					if (i+len-1 < numTokens && isValidTerm(region,i,i+len-1,langCode)) {
						String t = StringUtils.createSubstring(region, i, i+len-1);
						ExtendedTermStatInfo tInfo = termInfos.get(t);
						// Known terms keep being counted past the cutoff. Only new terms are
						// blocked.
						if (tInfo != null) {
							tInfo.incrementTotalFreq();
							// if it is not in the current document
							// update the position index
							if (!inDocument.contains(t))
								tInfo.incrementPositionIndex(regionCount);
							// we need this to update the document frequency
							inDocument.add(t);
						} else if (numTokensConsumed <= kpm_cutOff) {
							// add new term only within the first kpm_cutOff tokens
							termInfos.put(t, new ExtendedTermStatInfo(1, 0, len, regionCount));
							inDocument.add(t);
						}
							
					}
				}
			}
			regionCount++;
		}
		
		// update document frequency
		for (String s : inDocument) {
			termInfos.get(s).incrementDocFreq();
		}
	}
	
	// calculates score for each term and put into the output list
	private List<Term> computeTermScore(HashMap<String, ExtendedTermStatInfo> candidates, int numDoc) {
		List<Term> output = new ArrayList<Term>();
		
		// get number of candidates and of candidates having more than one token
		int numCandidates = candidates.size();
		int numCandidatesMultipleTokens = howManyMultipleTokens(candidates);
		
		// calculate boost
		double boost = (double)(numCandidates) / (numCandidatesMultipleTokens + 1);
		if (boost > omega)
			boost = omega;
			
		Iterator<String> it1 = candidates.keySet().iterator();
		while (it1.hasNext()) {
			String nextCandidate = it1.next();
			ExtendedTermStatInfo tInfo = candidates.get(nextCandidate);
			int myFreq = tInfo.getTotalFrequency();
			if (myFreq >= FREQUENCY_TRESHOLD ) {
				// Dt / D (only for single tokens)
				double dfScore = tInfo.getNumTokens() > 1 ? 1 : (double)tInfo.getDocFreq()/numDoc;
				// position information
				double positionBoost = (double)tInfo.getDocFreq()/tInfo.getPositionIndex();
				// consider the boost only if it is a phrase
				double cBoost = tInfo.getNumTokens() > 1 ? boost : 1;
				double score = tInfo.getTotalFrequency() * dfScore * cBoost * positionBoost;			
				output.add(new Term(nextCandidate, score));
			}
		}
		
		return output;
	}
	
	private int howManyMultipleTokens (HashMap<String, ExtendedTermStatInfo> candidates) {
		int numCandidatesMultipleTokens = 0;
		Iterator<String> it1 = candidates.keySet().iterator();
		while (it1.hasNext()) {
			ExtendedTermStatInfo tInfo = candidates.get(it1.next());
			if (tInfo.getNumTokens() > 1)
				numCandidatesMultipleTokens++;
		}
		return numCandidatesMultipleTokens;
	}

	protected KPMinerService() { }

	@Override
	protected List<ConfigurationFeature> getSpecificConfigurationFeatures() {
		return KPMinerConfigFeatures.myFeatures;
	}

	@Override
	protected void setSpecificFeatures(Configuration myConfiguration)
			throws TermExtractionServiceException {
		try {
			// The value is parsed as a float before being widened to a double. Any parse failure
			// goes to loggerMessageAndExit.
			omega = Float.parseFloat(myConfiguration.getFeature(KPMinerConfigFeatures.OMEGA.getName()));
		} catch (Exception e) {
			loggerMessageAndExit("Invalid value of " + KPMinerConfigFeatures.OMEGA.getName() + " : " + 
					myConfiguration.getFeature(KPMinerConfigFeatures.OMEGA.getName()));
		}
		try {
			kpm_cutOff = Integer.parseInt(myConfiguration.getFeature(KPMinerConfigFeatures.KPM_CUTOFF.getName()));
		} catch (Exception e) {
			loggerMessageAndExit("Invalid value of " + KPMinerConfigFeatures.KPM_CUTOFF.getName() + " : " + 
					myConfiguration.getFeature(KPMinerConfigFeatures.KPM_CUTOFF.getName()));
		}
		try {
			numOfTopTermsForRefining = Integer.parseInt(myConfiguration.getFeature(KPMinerConfigFeatures.MAXTERM.getName()));
		} catch (Exception e) {
			loggerMessageAndExit("Invalid value of " + KPMinerConfigFeatures.MAXTERM.getName() + " : " + 
					myConfiguration.getFeature(KPMinerConfigFeatures.MAXTERM.getName()));
		}
	}

}
