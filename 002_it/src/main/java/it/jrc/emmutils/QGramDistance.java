package it.jrc.emmutils;

import java.util.Arrays;
import java.util.HashMap;

//Cosine similarity between the q-gram vectors of two strings
public class QGramDistance {
 
	/**
	 * Padding chars mark the start and end of the string so its first and last letters also form
	 * full q-grams.
	 */
	private static final char SOT = 2;
	private static final char EOT = 3;
	
	private HashMap<Long, Integer> qGrams;
	private int nPos;
	private int q;

	public QGramDistance(int n) {
		q = n;
		// Each char takes 16 bits, so at most 4 fit in one long key; larger q is silently clamped.
		// A q below 1 makes the array sizes in parse invalid.
		if (q > 4) q = 4; //Use a long type to store a 4-sequence of chars (16*4=64)
		nPos = 0;
		qGrams = new HashMap<Long, Integer>();
	}

	public void reset() {
		nPos = 0;
		qGrams.clear();
	}
	
	/**
	 * Inner product
	 * Cosine = innerprod(a,b) / (length(a) * length(b))
	 */
	public static double dotProd(double[] x, double[] y) {
		double prod = 0.0;
		for (int i = 0; i < x.length; i++) {
			prod += x[i] * y[i];
		}
		return prod;
	}
	
	public static double[] normalize(double[] x) {
		double sum = 0.0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i] * x[i];
		}
		double len = Math.sqrt(sum);
		if (len != 0) {
			for (int i = 0; i < x.length; i++) {
				x[i] /= len;
			}
		} else {
			Arrays.fill(x, 0d); //Return a zero vector
		}
		return x;
	}
	
	public long[] parse(String s) {
		if (s == null) return null;
		// The array is sized for all chars, but only letters are copied, so len can end smaller
		// and the tail is unused.
		char[] enc = new char[s.length() + (q-1) * 2]; //Add SOT and EOT at the start and the end of the string
		int len = 0;
		for (len = 0; len < q-1; len++) enc[len] = SOT;
		char[] raw = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetter(raw[i])) {
				enc[len++] = Character.toLowerCase(raw[i]);
			}
		}
		for (int i = 0; i < q-1; i++) enc[len++] = EOT;
		// Number of q-grams is the letter count + q - 1; for "ab" with q=2 that is 3: SOT+a, a+b,
		// b+EOT.
		long[] v = new long[len - q + 1];
		for (int i = 0; i < len - q + 1; i++) {
			long qgram = enc[i];
			for (int j = i+1; j < i+q; j++) {
				// Packs q chars into one long, first char in the highest bits; for q=2, "ab"
				// becomes ('a'<<16)|'b'.
				qgram = (qgram << 16) | enc[j];
			}
			v[i] = qgram;
		}
		enc = null;
		return v;
	}
	
	/**
	 * Assigns each new q-gram the next vector index. Indices persist across calls until reset, so
	 * vectors grow as more strings are added.
	 */
	public void add(long[] v) {
		for (int i = 0; i < v.length; i++) {
			Integer pos = qGrams.get(v[i]);
			if (pos == null) {
				qGrams.put(v[i], nPos++);
			}
		}
	}

	public double[] getQGramVector(long[] v) {
		double[] d = new double[qGrams.size()];
		Arrays.fill(d, 0);
		for (int i = 0; i < v.length; i++) {
			// Every q-gram in v must already have been added; an unknown one gives a null Integer
			// and unboxing throws NullPointerException.
			int pos = qGrams.get(v[i]);
			d[pos]++;
		}
		return d;
	}
	
	public double[] getNormalizedQGramVector(long[] v) {
		double[] d = new double[qGrams.size()];
		Arrays.fill(d, 0);
		for (int i = 0; i < v.length; i++) {
			int pos = qGrams.get(v[i]);
			d[pos]++;
		}
		//Compute the norm of the vector
		double sum = 0.0;
		for (int i = 0; i < d.length; i++) {
			sum += d[i] * d[i];
		}
		double len = Math.sqrt(sum);
		if (len != 0.0) {
			for (int i = 0; i < d.length; i++) {
				d[i] /= len;
			}
		} else {
			Arrays.fill(d, 0d); //Return a zero vector
		}
		return d;
	}
	
	/**
	 * Both strings are added before either vector is built, so both vectors have the same length
	 * for dotProd. A null string makes parse return null and add throw.
	 */
	public double calc(String s1, String s2) {
		long[] v1 = parse(s1);
		add(v1);
		long[] v2 = parse(s2);
		add(v2);
		double[] d1 = normalize(getQGramVector(v1));
		double[] d2 = normalize(getQGramVector(v2));
		return dotProd(d1, d2);
	}

	//Compute the cosine metric between two sequence of long values 
	public double calc(long[] v1, long[] v2) {
		add(v1);
		add(v2);
		double[] d1 = getNormalizedQGramVector(v1);
		double[] d2 = getNormalizedQGramVector(v2);
		return dotProd(d1, d2);
	}
}
