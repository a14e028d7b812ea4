/*
 * Ranks single words and multi-word phrases from a sequence of documents and returns them
 * de-duplicated. extractTerms drives the work. Each document becomes a TextChart of tagged,
 * lower-cased tokens split into punctuation-bounded chunks, and computeStatInfo adds its counts to
 * one token map shared by all documents. After the last document, computeFeatures turns the
 * accumulated counts into one score per token. computeCandidateKeywords then counts phrases inside
 * chunks, extractAndRank scores them from their tokens' scores and their frequency, and
 * deduplicate drops near-repeats. computeFeatures must run only after every document is counted,
 * because it uses corpus-wide means and maxima.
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
import java.util.Set;

import selritor.util.arraylist.IntArrayList;
import selritor.util.mapping.StringToIntegerMap;
import selritor.util.strings.distmetrics.AbstractDistanceMetric;

public class YAKEService extends TermExtractionService {
	
	/**
	 * Only ACRONYM, UPPERCASE and PARSABLE tokens can be part of a candidate phrase; NUM and
	 * UNPARSABLE neighbours are also left out of context counts.
	 */
	enum TokenTag {NUM, UNPARSABLE, ACRONYM, UPPERCASE, PARSABLE};
	
	/**
	 * One token of context on each side. Normalized tokens shorter than three characters are
	 * treated as stopwords. A phrase whose metric distance to an already kept phrase is below 0.3
	 * is dropped.
	 */
	private static int DEF_context_window_size = 1;
	private static int DEF_min_length_for_non_stopword = 3; 
	private static float DEF_sim_treshold = 0.3f;
	private static String DEF_sim_metric = "Levenshtein";
	
	private int contextWindow;
	private int minLengthForNonStopWords;
	private AbstractDistanceMetric mySimMetric;
	private float sim_treshold;
	
	/**
	 * Declares the two tunable features with the static defaults as their values;
	 * getSpecificConfigurationFeatures returns the list and setSpecificFeatures reads the values
	 * back by name.
	 */
	private static final class YakeConfigFeatures {
		static final ConfigurationFeature SIM_METRIC   = ConfigurationFeature.createFeature("SIM_METRIC", false, DEF_sim_metric);
		static final ConfigurationFeature SIM_TRESHOLD = ConfigurationFeature.createFeature("SIM_TRESHOLD", false, String.valueOf(DEF_sim_treshold));
		static final ConfigurationFeature [] FEATURES =  {SIM_METRIC, SIM_TRESHOLD};
		static final List<ConfigurationFeature> myFeatures = new ArrayList<ConfigurationFeature>();
		static
	    {
	        for (ConfigurationFeature f : FEATURES) {myFeatures.add(f);}
	    }
	}
	

	
	@Override
	public String getName() {
		return "YAKEService";
	}

	@Override
	public String getDescription() {
		return "YAKEService: implements YAKE algorithm";
	}
	
	
	// Finite-state classification of a token; state 100 means the token cannot be parsed
	private TokenTag tagToken(String s) {
		char [] token = s.toCharArray();
		int len = token.length;
		int state = 0;
		// Each reachable final state is mapped in the switch below, so this initial value never
		// reaches the caller.
		TokenTag type = TokenTag.NUM;
		// Traces: "12,5" goes 1,1,2,3 and gives NUM; "12." ends in 2 and gives UNPARSABLE; "NATO"
		// stays in 4 and gives ACRONYM; "O'Brien" goes 4,8,5 and gives UPPERCASE; "rock-solid"
		// goes 6,9,6 and gives PARSABLE. An empty string stays in 0 and gives UNPARSABLE.
		for(int i = 0; i < len; i++) {
			if(state == 100) {break;}
			char c = token[i];
			switch(state) {
				case 0: {
					if(Character.isDigit(c)) {
						state = 1;
					}
					else if(Character.isLetter(c)) {
						if(Character.isUpperCase(c)) {
							state = 4;
						}
						else {
							state = 6;
						}
					}
					else {
						state = 100;
					}
					break;
				}
				case 1: {
					if(Character.isDigit(c)) {
						state = 1;
					}
					else if(c==','|| c=='.') {
						state = 2;
					}
					else {
						state = 100;
					}
					break;
				}
				case 2: {
					if(Character.isDigit(c)) {
						state = 3;
					}
					else {
						state = 100;
					}
					break;
				}
				case 3: {
					if(Character.isDigit(c)) {
						state = 3;
					}
					else {
						state = 100;
					}
					break;
				}	
				case 4: {
					if(Character.isLetter(c)) {
						if(Character.isUpperCase(c)) {
							state = 4;
						}
						else {
							state = 5;
						}
					}
					else if(c=='\'' || c=='-') {
						state = 8;
					}
					else {
						state = 100;
					}
					break;
				}
				case 5: {
					if(Character.isLetter(c)) {
						state = 5;
					}
					else if(c=='\'' || c=='-') {
						state = 8;
					}
					else {
						state = 100;
					}
					break;
				}
				case 6: {
					if(Character.isLetter(c)) {
						state = 6;
					}
					else if(c=='\'' || c=='-') {
						state = 9;
					}
					else {
						state = 100;
					}
					break;
				}
				case 8: {
					if(Character.isLetter(c)) {
						state = 5;
					}
					else {
						state = 100;
					}
					break;
				}
				case 9: {
					if(Character.isLetter(c)) {
						state = 6;
					}
					else {
						state = 100;
					}
					break;
				}
			}
		}
		
		switch(state) {
			case 1 : type = TokenTag.NUM; break; 
			case 3 : type = TokenTag.NUM; break; 
			case 0 : type = TokenTag.UNPARSABLE; break;
			case 100 : type = TokenTag.UNPARSABLE; break;
			case 5 : type = TokenTag.UPPERCASE; break;
			case 6 : type = TokenTag.PARSABLE; break;
			case 2 : type = TokenTag.UNPARSABLE; break;
			case 4 : type = TokenTag.ACRONYM; break;
			case 8 : type = TokenTag.UNPARSABLE; break;
			case 9 : type = TokenTag.UNPARSABLE; break;
			default : break;
		}

		
		return type;
	}
	
	
	
	
	
	/**
	 * Statistics for one normalized token, shared across all documents. sentOffsets holds the
	 * sentence indices for the current document only and is cleared after each one. tPos and tSent
	 * are summed per document and later divided by tDocFreq. lContext and rContext count
	 * neighbouring tokens, and tF_a and tF_U count ACRONYM and UPPERCASE occurrences.
	 */
	private class TInfo {
		int tFreq     = 0;
		int tDocFreq  = 0;
		int tF_a      = 0;
		int tF_U      = 0;
		IntArrayList sentOffsets = new IntArrayList();
		StringToIntegerMap lContext = new StringToIntegerMap();
		StringToIntegerMap rContext = new StringToIntegerMap();
		float tPos = 0;
		float tSent = 0;
		float tScore = 0;
		boolean isStop = false;
		
		TInfo() {
			
		}
		
	}
	
	/**
	 * token is the raw text. norm is the trimmed, lower-cased key into the token map. tag is
	 * computed before lower-casing, so it keeps the case information.
	 */
	private class TextItem {
		String token = null;
		String norm  = null;
		TokenTag tag = null;
		boolean isStop = false;
		
		TextItem() {
			
		}
		
		@Override
		public String toString() {
			StringBuilder sB = new StringBuilder(token);
			sB.append(" ").append(norm).append(" ").append(tag).append(" ").append(isStop);
			return sB.toString();
		}
		
	}
	
	/**
	 * Holds one entry per non-empty sentence; each entry is an array of chunks, and each chunk is
	 * an array of items.
	 */
	private class TextChart {
		private List<TextItem[][]> chunks = null;
		
		@SuppressWarnings("unused")
		private TextChart() {
			this.chunks = null;
		}
		
		/**
		 * A first pass finds where each chunk ends. Scanning from j, a token after j that
		 * StringUtils reports as potentially utterance-initial closes the chunk just before it. A
		 * potentially utterance-final token closes the chunk at itself. Otherwise the chunk runs
		 * to the end of the sentence.
		 */
		TextChart(List<String []> sentences, String langCode) {
			int num = sentences.size();
			this.chunks = new ArrayList<TextItem[][]>();
			for(int i = 0; i < num; i++) {
				IntArrayList endOfChunkIndex = new IntArrayList();
				String[] currentSentence = sentences.get(i);
				int numTokens = currentSentence.length;
				int end;
				for(int j = 0; j < numTokens; j++) {
					for(end = j; end < numTokens; end++) {
						if(StringUtils.potentiallyUtteranceInitial(currentSentence[end])) {
							if(end > j) {
								end--;
								break;  
							}
						}
						if(StringUtils.potentiallyUtteranceFinal(currentSentence[end])) {
							break;
						}
					}
					// If the scan ran off the end, end equals numTokens, so it is moved back to
					// the last valid index.
					if(end==numTokens) {end--;}
					endOfChunkIndex.add(end);
					// The loop's j++ then starts the next chunk right after this end.
					j = end;
				}
				int numChunks = endOfChunkIndex.size();
				if(numChunks > 0) {
					TextItem [][] newItem = new TextItem[numChunks][];
					int start = 0;
					end = 0;
					for(int k = 0; k < numChunks; k++) {
						end = endOfChunkIndex.get(k);
						int chunkSize = end-start+1;
						List<TextItem> textItemsInChunk = new ArrayList<TextItem>();
						for(int l = 0; l < chunkSize; l++) {
							TextItem nextItem = new TextItem();
							nextItem.token = currentSentence[start+l];
							nextItem.norm  = StringUtils.removeInitialAndFinalNonContentChars(nextItem.token);
							// Tokens made only of non-content characters are dropped, so a chunk
							// can be shorter than its span, or even empty.
							if(nextItem.norm.length()==0) continue;
							nextItem.tag   = tagToken(nextItem.norm);
							// A capital on the first token of a sentence is demoted to PARSABLE,
							// so it does not add to tF_U.
							if(start==0 && l==0) {
								if(nextItem.tag==TokenTag.UPPERCASE) {nextItem.tag = TokenTag.PARSABLE;}
							}
							nextItem.norm = nextItem.norm.toLowerCase();
							nextItem.isStop = myStopwordProcessor.isStopword(nextItem.norm, langCode);
							// With the default of 3, a two-letter acronym such as "eu" becomes a
							// stopword, so it can no longer begin or end a candidate.
							if(nextItem.norm.length()<minLengthForNonStopWords) {nextItem.isStop = true;}
							textItemsInChunk.add(nextItem);
						}
						int newChunkSize = textItemsInChunk.size();
						newItem[k] = new TextItem[newChunkSize];
						if(newChunkSize > 0) {
							for(int l = 0; l < newChunkSize; l++) {
								newItem[k][l] = textItemsInChunk.get(l);
							}
						}
						start = end + 1;
					}
					this.chunks.add(newItem);
				}
			}
		}
		
		int getNumSentences() {
			return this.chunks.size();
		}
		
		/**
		 * Out-of-range indices give -1 here and null from getChunkFromSentence.
		 */
		int getNumChunksInSentence(int i) {
			if(i >= 0 && i < this.chunks.size()) {
				return this.chunks.get(i).length;
			}
			return -1;
		}

		TextItem[] getChunkFromSentence(int i, int j) {
			if(i >= 0 && i < this.chunks.size()) {
				if(j >= 0 && j < this.chunks.get(i).length) {
					return this.chunks.get(i)[j];
				}
			}
			return null;
		}
		
		void print() {
			int numSent = getNumSentences();
			for(int i = 0; i < numSent; i++) {
				int numChunks = getNumChunksInSentence(i);
				for(int j = 0; j < numChunks; j++) {
					TextItem[] chunk = getChunkFromSentence(i,j);
					for(int k = 0; k < chunk.length; k++) {
						System.out.print(chunk[k].token); System.out.print(" ");
					}
					System.out.println();
					System.out.println("--------------------------------------");
					for(int k = 0; k < chunk.length; k++) {
						System.out.println(chunk[k].toString());
						System.out.println("***********************");
					}
				}
			}
			System.out.println();
		}
		
	}
	
	/**
	 * The document's ISO language code selects the stopword list used when the chart is built.
	 */
	private TextChart preprocessText(TextDocument myDoc) {
		List<String[]> sentences = myTextProcessor().normalizeAll(myDoc);
		TextChart tChart = new TextChart(sentences, myDoc.getMetadata().getLanguage().getISOCode());
		return tChart;
	}

	
	@Override
	public List<Term> extractTerms(Iterator<TextDocument> dIterator, Properties parameters) throws TermExtractionServiceException {
		List<Term> output = null;
		HashMap<String, TInfo> terms = new HashMap<String, TInfo>();
		HashMap<String, TermStatInfo> keywords = new HashMap<String, TermStatInfo>();
		List<TextChart> textCharts = new ArrayList<TextChart>();		
		
		// All charts are kept, because candidate counting needs a second pass over every document
		// after the features are computed.
		while(dIterator.hasNext()) {
			TextDocument myDoc = dIterator.next();
			// The loader gives null for a file it could not read or interpret: skip it.
			if (myDoc == null) continue;
			TextChart tChart = preprocessText(myDoc);
			textCharts.add(tChart);
			
			computeStatInfo(terms, tChart);
		}
		
		computeFeatures(terms, textCharts.size());
		
		computeCandidateKeywords(keywords, terms, textCharts);
		
		output = extractAndRank(keywords, terms);
		
		// deduplicate walks this sorted list from its last element backwards.
		Collections.sort(output);
		
		//DEDUPLICATE
		
		List<Term> finalOutput = deduplicate(output, keywords, terms);

		
		return finalOutput;
	}
	
	
	/**
	 * Counts the tokens of t, repeats included, that occur in s, then divides by the shorter token
	 * count. For example, "climate change policy" against "change policy" gives 2/2 = 1.0, and "a
	 * b" against "b c" gives 1/2 = 0.5.
	 */
	private float tokenOverlap(String s, String t) {
		String [] sTokens = s.split(" ");
		String [] tTokens = t.split(" ");
		int count = 0;
		Set<String> core = new HashSet<String>();
		for(String x : sTokens) {
			core.add(x);
		}
		for(int i = 0; i < tTokens.length; i++) {
			if(core.contains(tTokens[i])) count++;
		}
		return (float)count/Math.min(sTokens.length, tTokens.length);
	}

	/**
	 * The last element of the sorted list is always kept. Each earlier phrase is checked against
	 * every phrase already kept, and it is dropped on the first match: a token overlap of at least
	 * 0.5, being a substring of a kept phrase, or a metric distance below sim_treshold. For
	 * example, once "climate change" is kept, "change" is dropped by the substring test.
	 */
	private List<Term> deduplicate(List<Term> output, HashMap<String, TermStatInfo> keywords, HashMap<String, TInfo> terms) {
		//START from high scored terms to lower ones
		//Hash all the terms in the pool, add the highest scored term to the pool
		//Continue, compute the similarity: if its too similar, skip the term; otherwise, add to the pool
		List<Term> finalOutput = new ArrayList<Term>();
		
		if(output.size() > 0) finalOutput.add(output.get(output.size()-1));
		
		for(int i = output.size()-2; i >= 0; i--) {
			boolean skip = false;
			String currentTerm = output.get(i).getString();
			for(Term t : finalOutput) {
				String compareWithTerm = t.getString();
				
				if(tokenOverlap(compareWithTerm, currentTerm) >= 0.5f || compareWithTerm.contains(currentTerm)){
					skip = true;
					break;
				}
				
				float sim = (float)mySimMetric.getDistance(currentTerm, t.getString());
				if(sim < this.sim_treshold) {
					skip = true;
					break;
				}
			}
			if(skip) {continue;}
			else {finalOutput.add(output.get(i));}
		}
		
		return finalOutput;
	}
	
	@SuppressWarnings("unused")
	private void debPrint(HashMap<String, TermStatInfo> keywords) {
		Set<String> keys = keywords.keySet();
		for(String s : keys) {
			System.out.println(new StringBuilder(" $$ ").append(s).append(" : ").append(keywords.get(s).getTotalFrequency()).toString());
		}
	}

	/**
	 * For each length from getMinNumTokens to getMaxNumTokens, every start position whose span
	 * fits in the chunk is tested, and each valid phrase has its occurrence count raised. The
	 * cut-off is checked before each chunk, so the chunk that crosses CUT_OFF_VAL is still read in
	 * full. computeStatInfo uses the same rule, so both passes see the same tokens.
	 */
	private void computeCandidateKeywords(HashMap<String, TermStatInfo> keywords, HashMap<String, TInfo> terms, List<TextChart> textCharts) {
		for(TextChart myChart : textCharts) {
			int numSentences = myChart.getNumSentences();
			
			int numTokensConsumed = 0;
			
			boolean stopReading = false; 
			
			for(int i = 0; i < numSentences; i++) {
				int numChunks = myChart.getNumChunksInSentence(i);
				for(int j = 0; j < numChunks; j++) {
					TextItem [] chunk = myChart.getChunkFromSentence(i, j);
					int numTokens = chunk.length;
					
					// For example, with a limit of 100 and chunks of 60 tokens, chunks one and two
					// are read (0 and 60 consumed), and the third is skipped because 120 ≥ 100.
					// The counter resets for each chart.
					if(CUT_OFF_TEXT && numTokensConsumed >= CUT_OFF_VAL) {stopReading = true; break;}
					
					numTokensConsumed+=numTokens;
					
					for(int len = getMinNumTokens(); len <= getMaxNumTokens(); len++) {
						for(int k = 0; k < numTokens; k++) {
							if(k+len-1 >= numTokens) break;
							TextItem token = chunk[k];
							if(token.tag==TokenTag.ACRONYM || token.tag==TokenTag.UPPERCASE|| token.tag==TokenTag.PARSABLE) {
								if(isValidCandidate(chunk, k, k+len-1)) {
									String t = createString(chunk, k, k+len-1);
									if(!keywords.containsKey(t)) {
										keywords.put(t, new TermStatInfo());
									}
									TermStatInfo info = keywords.get(t);
									info.incrementTotalFreq();
								}
							}
						}
					}
				}
				if(stopReading) {break;}
			}
		}
	}
	
	
	
	/**
	 * extractAndRank and tokenOverlap split this key on single spaces to get the tokens back.
	 */
	private static String createString(TextItem [] chunk, int start, int end) {
		StringBuilder sB = new StringBuilder();
		for(int i = start; i <= end; i++) {
			sB.append(chunk[i].norm);
			if(i < end) sB.append(" ");
		}
		
		return sB.toString();
	}
	
	/**
	 * Each token must have an allowed tag. The summed norm length, spaces not counted, must lie
	 * within the term length bounds; for example, "new york" counts 7. Neither end token may be a
	 * stopword.
	 */
	private boolean isValidCandidate(TextItem [] chunk, int start, int end) {
		int totLen = 0;
		for(int i = start; i <= end; i++) {
			TokenTag tag = chunk[i].tag;
			totLen+=chunk[i].norm.length();
			if(tag == TokenTag.ACRONYM || tag == TokenTag.UPPERCASE || tag == TokenTag.PARSABLE) {
				continue;
			}
			return false;
		}
		if(totLen < this.getMinLengthOfTerm() || totLen > this.getMaxLengthOfTerm()) {return false;}
		return (!chunk[start].isStop && !chunk[end].isStop);
	}
	
	/**
	 * Only candidates at or above the frequency threshold are scored. A non-stop token multiplies
	 * its tScore into prod and adds it to sum. The score is prod/(freq*(1+sum)). For example,
	 * token scores 0.2 and 0.5 with freq 4 give 0.1/(4*1.7) ≈ 0.0147.
	 */
	private List<Term> extractAndRank(HashMap<String, TermStatInfo> keywords, HashMap<String, TInfo> terms) {
		List<Term> output = new ArrayList<Term>();
		String [] candidate;
		Set<String> myKeywords = keywords.keySet();
		TermStatInfo keywordInfo;
		float sum;
		float prod;
		int numTokens;
		

		
		for(String cand : myKeywords) {
			keywordInfo = keywords.get(cand);
			if(keywordInfo.getTotalFrequency() < this.getFrequencyTreshold()) {continue;}
			candidate = cand.split(" ");
			TInfo info;
			sum = 0.0f;
			prod = 1.0f;
			numTokens = candidate.length;
			for(int i = 0; i < numTokens; i++) {
				info = terms.get(candidate[i]);
				if(!info.isStop) {
					prod*=info.tScore;
					sum+=info.tScore;
				}
				else {
					//Stop word, never at the boundaries of a candidate
					String before = candidate[i-1]; //considering n = 1
					String after = candidate[i+1]; //considering n = 1
					// The bigram estimate is taken from the stopword's context counts. For
					// example, a left count of 3 over tFreq 6 and a right count of 2 over tFreq 4
					// give 0.5*0.5 = 0.25. That multiplies prod by 1.75 and takes 0.75 from sum.
					float probBefore = ((float)info.lContext.get(before))/terms.get(before).tFreq;
					float probAfter = ((float)info.rContext.get(after))/terms.get(after).tFreq;
					float bigramProb = probBefore*probAfter;
					prod*= (1.0f + (1.0f-bigramProb));
					sum-= (1.0f-bigramProb);
				}
			}
			// The clamp keeps the divisor at no less than freq.
			if(sum < 0) {sum = 0.0f;} 
			int freq = keywords.get(cand).getTotalFrequency();
			
			double score = prod/(freq*(1+sum));
			output.add(new Term(cand, score));
		}
		
		return output;
	}
	
	/**
	 * The mean and standard deviation of term and document frequency are taken over non-stop
	 * tokens only, while the maxima cover every token. tCase is the larger case count divided by
	 * 1+ln(tFreq). tPos and tSent are averaged over the documents containing the token. DL and DR
	 * are distinct neighbours divided by total neighbours, so left counts {the:3, a:1} give 2/4 =
	 * 0.5. tRel grows with this diversity weighted by relative frequency.
	 */
	private void computeFeatures(HashMap<String, TInfo> terms, int numDocs) {
		//compute standard deviations and mean_tf
		Set<String> termSet = terms.keySet();
		float stdTF=0;
		float meanTF=0;
		float totalTF=0;
		float stdDTF=0;
		float meanDTF=0;
		float totalDTF=0;
		int maxTF=0;
		int maxDTF=0;
		int numValid=0;
		for(String t: termSet) {
			TInfo termInfo = terms.get(t);
			if(termInfo.tFreq > maxTF) {maxTF = termInfo.tFreq;}
			if(termInfo.tDocFreq > maxDTF) {maxDTF = termInfo.tDocFreq;}
			if(!termInfo.isStop) {
				totalTF+=termInfo.tFreq;
				totalDTF+=termInfo.tDocFreq;
				numValid++;
			}
		}
		meanTF  = totalTF/numValid;
		meanDTF = totalDTF/numValid;
		for(String t: termSet) {
			TInfo termInfo = terms.get(t);
			if(!termInfo.isStop) {
				stdTF+=Math.pow(termInfo.tFreq-meanTF, 2);
				stdDTF+=Math.pow(termInfo.tDocFreq-meanDTF, 2);
			}
		}
		stdTF  = (float)Math.sqrt((stdTF/numValid));
		stdDTF = (float)Math.sqrt((stdDTF/numValid));
		
		for(String t : termSet) {
			TInfo tInfo = terms.get(t);
			// For example, tF_U 2 and tFreq 4 give 2/(1+1.386) ≈ 0.84; a token seen once gives ln
			// 1 = 0, so the divisor is 1.
			float tCase  = (float) (Math.max(tInfo.tF_U, tInfo.tF_a)/(1.0+Math.log(tInfo.tFreq)));
			float tPos   = tInfo.tPos/tInfo.tDocFreq;
			float tSent = tInfo.tSent/tInfo.tDocFreq;
			float tDNorm = tInfo.tDocFreq/(meanDTF+stdDTF);
			float tNorm   = (tInfo.tFreq*tDNorm)/(meanTF+stdTF);
			int numL = tInfo.lContext.sumValues();
			float DL = numL > 0 ? ((float)tInfo.lContext.size())/numL : 0.0f;
			int numR = tInfo.rContext.sumValues();
			float DR = numR > 0 ? ((float)tInfo.rContext.size())/numR : 0.0f;
			float tRel   = 1 + (DL+DR)*((float)tInfo.tFreq/maxTF);
			tInfo.tScore = (tRel*tPos)/(tCase+(tNorm+tSent)/tRel);
		}
	}

	/**
	 * Every kept item counts toward tFreq, stopwords and numbers included. tDocFreq rises once per
	 * document, and isStop takes the value of the token's most recent occurrence. Context counts
	 * look up to contextWindow tokens to each side within the same chunk only.
	 */
	private void computeStatInfo(HashMap<String, TInfo> terms, TextChart tChart) {
		//For each term, store statistical info globally and at the sentence level
		int numSentences = tChart.getNumSentences();
		
		Set<String> termInSentence = new HashSet<String>();
		Set<String> termInDocument = new HashSet<String>();
		
		int numTokensConsumed = 0;
		
		boolean stopReading = false;
		
		for(int i = 0; i < numSentences; i++) {
			int numChunks = tChart.getNumChunksInSentence(i);
			termInSentence.clear();
			for(int j = 0; j < numChunks; j++) {
				TextItem [] chunk = tChart.getChunkFromSentence(i, j);
				int numTokens = chunk.length;
				
				if(CUT_OFF_TEXT && numTokensConsumed >= CUT_OFF_VAL) {stopReading=true; break;}
				numTokensConsumed+=numTokens;
				
				for(int k = 0; k < numTokens; k++) {
					TextItem myTextItem = chunk[k];
					String norm = myTextItem.norm;
					TInfo myTokenInfo = terms.get(norm);
					if(myTokenInfo==null) {
						myTokenInfo = new TInfo();
						terms.put(norm, myTokenInfo);
					}
					//ALWAYS INCREMENTED!
					myTokenInfo.tFreq++;
					if(!termInDocument.contains(norm)) {
						termInDocument.add(norm);
						myTokenInfo.tDocFreq++;
					}
					myTokenInfo.isStop = myTextItem.isStop;
					if(myTextItem.tag==TokenTag.ACRONYM) {myTokenInfo.tF_a++;}
					if(myTextItem.tag==TokenTag.UPPERCASE) {myTokenInfo.tF_U++;}
					for(int l = Math.max(0, k-contextWindow); l < k; l++) {
						String cTerm    = chunk[l].norm;
						TokenTag cTermTag = chunk[l].tag;
						if( cTermTag==TokenTag.NUM || cTermTag==TokenTag.UNPARSABLE ) {continue;}
						if(!myTokenInfo.lContext.increment(cTerm)) {
							myTokenInfo.lContext.put(cTerm, 1);
						}
					}
					for(int r = k+1; r < Math.min(numTokens, k+contextWindow+1); r++) {
						String cTerm    = chunk[r].norm;
						TokenTag cTermTag = chunk[r].tag;
						if( cTermTag==TokenTag.NUM || cTermTag==TokenTag.UNPARSABLE ) {continue;}
						if(!myTokenInfo.rContext.increment(cTerm)) {
							myTokenInfo.rContext.put(cTerm, 1);
						}
					}
					// Sentence indices are added in increasing order and once per sentence, so
					// sentOffsets is already sorted for findMedianInSortedList.
					if(!termInSentence.contains(norm)) {myTokenInfo.sentOffsets.add(i);}
					termInSentence.add(norm);
				}
			}
			if(stopReading) {break;}
		}
		
		Set<String> termPool = terms.keySet();
		for(String term : termPool) {
			TInfo myInfo = terms.get(term);
			if(termInDocument.contains(term)) {
				// A later median sentence gives a larger value: median 0 gives ln(ln 3) ≈ 0.094,
				// and median 10 gives ln(ln 13) ≈ 0.94. tSent adds the fraction of the chart's
				// sentences that contain the token.
				myInfo.tPos  += Math.log(Math.log((float)3 + findMedianInSortedList(myInfo.sentOffsets)));
				myInfo.tSent += ((float)myInfo.sentOffsets.size())/tChart.getNumSentences();
			}	
			// The offsets are cleared so the next document starts from an empty list, while the
			// totals in tPos and tSent carry over.
			myInfo.sentOffsets.clear();
		}
	}
	
	
	/**
	 * This is only called for tokens seen in the current document, so the list holds at least one
	 * entry. For example, {0,2,5,9} gives (2+5)/2 = 3.5, and {1,4,7} gives 4.
	 */
	private static float findMedianInSortedList(IntArrayList offsets) {
		if(offsets.size()==1) return offsets.get(0);
		int N = offsets.size();
		if(N%2 == 0) {
			return ((float)(offsets.get(N/2 - 1) + offsets.get(N/2)))/2;
		}
		else {
			return (float)(offsets.get(N/2));
		}
	}
	
	@SuppressWarnings("unused")
	private void printSent(String [] sent) {
		for(String s : sent) {
			System.out.print(s); System.out.print(" ["); System.out.print(tagToken(s)); System.out.print("]"); System.out.print(" ");
		}
		System.out.print("\n");
	}
	
	/**
	 * Installs AdvancedTextProcessor, whose normalizeAll output feeds preprocessText, and sets
	 * every tunable value to its static default until setSpecificFeatures overrides it.
	 */
	protected YAKEService() {
		super();
		this.changeTextProcessor(AdvancedTextProcessor.getInstance());
		this.contextWindow = DEF_context_window_size;
		this.minLengthForNonStopWords = DEF_min_length_for_non_stopword;
		this.mySimMetric = AbstractDistanceMetric.getInstance(DEF_sim_metric);
		this.sim_treshold = DEF_sim_treshold;
	}


	@Override
	protected List<ConfigurationFeature> getSpecificConfigurationFeatures() {
		return YakeConfigFeatures.myFeatures;
	}

	/**
	 * Replaces the metric and threshold from the configuration. A failed metric lookup or an
	 * unparsable threshold is reported through loggerMessageAndExit together with the offending
	 * value.
	 */
	@Override
	protected void setSpecificFeatures(Configuration myConfiguration) throws TermExtractionServiceException {
		try {
			String metricName = myConfiguration.getFeature(YakeConfigFeatures.SIM_METRIC.getName());
			this.mySimMetric = AbstractDistanceMetric.getInstance(metricName);
		}
		catch(Exception e) {
			loggerMessageAndExit(new StringBuilder("Could not initialize the similarity metric: ").
				append(YakeConfigFeatures.SIM_METRIC.getName()).append(" : ").
				append(myConfiguration.getFeature(YakeConfigFeatures.SIM_METRIC.getName())).toString());
		}
		
		try {
			this.sim_treshold = Float.parseFloat(myConfiguration.getFeature(YakeConfigFeatures.SIM_TRESHOLD.getName()));
		}
		catch(Exception e) {
			loggerMessageAndExit(new StringBuilder("Invalid value of ").
					append(YakeConfigFeatures.SIM_TRESHOLD.getName()).append(" : ").
					append(myConfiguration.getFeature(YakeConfigFeatures.SIM_TRESHOLD.getName())).toString());
		}
	}
	
	


}
