package org.dalritix.stringSim;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Implements a name similarity. 
 * 
 * Can be used to calculate similarity between two names, given a weight file.
 * 
 * 
 */
public class Distance
{
    /**
     * MAXC is not read anywhere in this class.
     */
    public int              MAXC    = 1000;
    /** The weight file. */
    public String           _ponderationfile;
    /** A ponderation representation.
	 * @see Ponderation */
    public Ponderation ponderation;
    /** <code>1</code> or more for debugging. <code>0</code> for non-verbose. */
    public static int debug=0;
    /** <code>1</code> or more for log calls. <code>0</code> for non-verbose. */
    public int verbose=0;
    /**
     * These path fields are never assigned in this class, so the getters return null and empty
     * strings.
     */
    private String[][] lastPath=null;
    private String lastPathS="", lastPathT="";
    /** The adapted stream to send log data. If you want direct access, use {@link System.err}. */
    private static PrintStream out = System.err;


    /**
	 * Default constructor, using the default ponderation.
 	*/
    public Distance ()
    {
        ponderation = new Ponderation ();
    }

    /**
	* Distance calculator.
 	* Uses the given weight file.
 	*/
    public Distance (String ponderationFile)
    {
		_ponderationfile = new File(ponderationFile).getName();
        ponderation = new Ponderation (ponderationFile);
    }

    /**
	* String distance calculator.
 	* Defines the output of the debugging log.
 	* @param outputFileName	The file to log results.
	*/
    public void setLog(String outputFileName)
    	{
    		try {
			if(outputFileName==null)
			{
    				// Discards log output by writing to the device "NUL:", which is a null device
    				// only on Windows; elsewhere this creates a file of that name.
    				out=new PrintStream(new FileOutputStream("NUL:"));
				verbose=0;
				ponderation.verbose=0;
			}
			else
			{
				verbose=2;
				System.err.println("STS: output log in file : "+outputFileName);
				// out is static, so redirecting the log here affects every Distance instance.
				out=new PrintStream(outputFileName,"UTF-8");
			}
    		} catch(FileNotFoundException ex) {
				System.err.println("ERR: FnF "+outputFileName);
    		} catch(UnsupportedEncodingException ex) {
				System.err.println("ERR: Unkown Encoding");
    		}

    	}

    public static void printLog(String s) {
	out.println(s);
    }

	private static void log(String s)
	{
		if(debug>0) out.println(s);
	}

	// min of three
	private int Minimum (int a, int b, int c)
	{
		int mi = a;
		if (b < mi)
			mi = b;
		if (c < mi)
			mi = c;
		return mi;
	}
	// min of three
	private float Minimum (float a, float b, float c)
	{
		float mi = a;
		if (b < mi)
			mi = b;
		if (c < mi)
			mi = c;
		return mi;
	}
	// min of four
	private float Minimum (float a, float b, float c, float d)
	{
		float mi = a;
		if (b < mi)
			mi = b;
		if (c < mi)
			mi = c;
		if (d < mi)
			mi = d;
		return mi;
	}
	// min of five
	private float Minimum (float a, float b, float c, float d, float e)
	{
		float mi = a;
		if (b < mi)
			mi = b;
		if (c < mi)
			mi = c;
		if (d < mi)
			mi = d;
		if (e < mi)
			mi = e;
		return mi;
	}
	// min of six
	private float Minimum (float a, float b, float c, float d, float e, float f)
	{
		float mi = a;
		if (b < mi)
			mi = b;
		if (c < mi)
			mi = c;
		if (d < mi)
			mi = d;
		if (e < mi)
			mi = e;
		if (f < mi)
			mi = f;
		return mi;
	}
	// Compute Levenstein distance for two strings

	/**
	 * Original implementation of Levenstein algorithm.
	 *
	 */
	public int LD (String s, String t)
	{
		int d[][]; // matrix
		int n; // length of s
		int m; // length of t
		int i; // iterates through s
		int j; // iterates through t
		char s_i; // ith character of s
		char t_j; // jth character of t
		int cost; // cost

		// Step 1

		n = s.length ();
		m = t.length ();
		// An empty string costs the other's full length, one unit per character.
		if (n == 0)
		{
	 	return m;
		}
		if (m == 0)
		{
	 	return n;
		}
		d = new int[n + 1][m + 1];

		// Step 2

		for (i = 0; i <= n; i++)
		{
	 	d[i][0] = i;
		}

		for (j = 0; j <= m; j++)
		{
	 	d[0][j] = j;
		}

		// Step 3

		for (i = 1; i <= n; i++)
		{

	 	s_i = s.charAt (i - 1);

	 // Step 4

	 for (j = 1; j <= m; j++)
	 {

	     t_j = t.charAt (j - 1);

	     // Step 5

	     if (s_i == t_j)
	     {
		 cost = 0;
	     }
	     else
	     {
		 cost = 1;
	     }

	     // Step 6

	     d[i][j] = Minimum (d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost);

	 }

		}

		// Step 7

		return d[n][m];
    }

	/** Compute Levenstein distance for two strings with pondered edition costs.
	 * Displays the resulting dynamic programming matrix on the log stream.
	 * 
	 * @param s A string.
	 * @param t Another string.
	 * @return The edition distance between two strings.
	 */
	public float LDp(String s, String t) {

		int n; // length of s
		int m; // length of t
		int i; // iterates through s
		int j; // iterates through t
		char s_i; // ith character of s
		char t_j; // jth character of t
		float cost; // cost

		// Step 1
		n = s.length ();
		m = t.length ();
		if (n == 0) return m;
		if (m == 0) return n;
		// Row 0 and column 0 use unit costs, while inner cells use ponderation costs, so border
		// and inner cells can be on different scales.
		float[][] d = new float[n + 1][m + 1]; // matrix

		// Step 2
		for (i = 0; i <= n; i++)
		{
	 	d[i][0] = i;
		}

		for (j = 0; j <= m; j++)
		{
	 	d[0][j] = j;
		}

		// Step 3
		for (i = 1; i <= n; i++)
		{
	 		s_i = s.charAt (i - 1);
	 		// Step 4
	 		for (j = 1; j <= m; j++) {

	     		t_j = t.charAt (j - 1);
			// Step 5
			if (s_i == t_j) {
		 		cost = 0;
			} else {
				cost=ponderation.distTwoChars(s_i,t_j);
			}
			// Step 6
			d[i][j] = Minimum (d[i-1][j] + ponderation.distTwoChars(s_i,'$'),
								d[i][j-1] + ponderation.distTwoChars('$',t_j), d[i-1][j-1] + cost);

	 		}
		}

		// Step 7
		 displayMatrix(s,t,d);
		 return d[n][m];
	}

	/**
	 * This implements the pondered version of LD, with 2x1, 1x2 and 2x2 operations.
	 * This is the double branch version of the dynamic programming algorithm. */
	public float LDpb (String s, String t) {

		int n; // length of s
		int m; // length of t
		int i; // iterates through s
		int j; // iterates through t
		char s_i; // ith character of s
		char t_j; // jth character of t
		float cost; // cost

		// Step 1
		n = s.length ();
		m = t.length ();
		if (n == 0) {
	 		return m;
		}
		if (m == 0) {
	 		return n;
		}
		float[][] d2 = new float[n + 1][m + 1];
		// Step 2

		for (i = 0; i <= n; i++)
		{
	 		d2[i][0] = i;
		}

		for (j = 0; j <= m; j++)
		{
	 		d2[0][j] = j;
		}
		// Step 3

		for (i = 1; i <= n; i++)
		{

	 		s_i = s.charAt (i - 1);

	 // Step 4

	 for (j = 1; j <= m; j++)
	 {

	     t_j = t.charAt (j - 1);

	     // Step 5

	     if (s_i == t_j)
	     {
		 	cost = 0;
	     }
	     else
	     {
	                cost = ponderation.distTwoChars(s_i,t_j);
	     }

	     // Multi-character moves are offered only where enough characters precede cell (i,j): the
	     // 2x2 and 2x1 moves need i>=2, the 2x2 and 1x2 moves need j>=2.
	     if (i>=2) {
			 if (j>=2) {
				 // Step 6
				 d2[i][j] = Minimum (
				 				d2[i-2][j-2] +
				 				    ponderation.distTwoStrings(""+s.charAt(i-2)+s_i,""+t.charAt(j-2)+t_j),
				 				d2[i-2][j-1] +
				 				    ponderation.distTwoStrings(""+s.charAt(i-2)+s_i,""+t_j),
								d2[i-1][j-2] +
									ponderation.distTwoStrings(""+s_i,""+t.charAt(j-2)+t_j),
								d2[i-1][j] +
									ponderation.distTwoChars(s_i,'$'),
								d2[i][j-1] +
									ponderation.distTwoChars('$',t_j),
								d2[i-1][j-1] + cost);
			 } else {
				 d2[i][j] = Minimum (
								d2[i-2][j-1] +
									ponderation.distTwoStrings(""+s.charAt(i-2)+s_i,""+t_j),
								d2[i-1][j] +
									ponderation.distTwoChars(s_i,'$'),
								d2[i][j-1] +
									ponderation.distTwoChars('$',t_j),
								d2[i-1][j-1] + cost);
			 } 		
		 }else {
		 	if (j>=2) {
				 d2[i][j] = Minimum (
				 						d2[i-1][j-2] +
				 								ponderation.distTwoStrings(""+s_i,""+t.charAt(j-2)+t_j),
				 						d2[i-1][j] +
				 								ponderation.distTwoChars(s_i,'$'),
				 						d2[i][j-1] +
				 								ponderation.distTwoChars('$',t_j),
										d2[i-1][j-1] + cost);
			} else {
				 d2[i][j] = Minimum (
				 						d2[i-1][j] +
				 								ponderation.distTwoChars(s_i,'$'),
				 						d2[i][j-1] +
				 								ponderation.distTwoChars('$',t_j),
										d2[i-1][j-1] + cost);
			}
		}
	 }

		}

		displayMatrix(s,t,d2);
	// Step 7
		return d2[n][m];
	}

	/** Compute Levenstein distance for two strings with pondered edition costs,
	 * using the multi-character operations given by the ponderation.
	 * @param s a string, 	@param t another string.
	 * @return The edition distance between two strings. */
	public float LDpbp(String s, String t) {
		return LDpbp(s,t,99);
	}


	// Minimum over the operations of the lookAt table of the cost reaching cell (i,j)
	private static float MinimumPath(float[][] d, Ponderation ponderation, EditPath path, char[] s1, char[] s2, int i, int j, int[][] t){
		float min = 99;
		float v=0;
		float p;
		int di, dj, c;
		String pathSoFar1 = "", pathSoFar2="", sub1,sub2;
		for(int row =0; row <t.length; row++){
			di = t[row][0];
			dj = t[row][1];
			if ((i - di)>=0 && (j - dj)>=0){
				sub1= null;
				if(di==0){
					sub1="$";
					}
				 else{
					 if(di==1)
						sub1=Character.toString(s1[i-di]);
					 else{
						sub1= Character.toString(s1[i-di]);
						for(c=di-1; c>=1 ;c--)
							sub1=sub1.concat(Character.toString(s1[i-c]));
					}
				}
				sub2= null;
				if(dj==0){
					sub2="$";
					}
				else{
					 if(dj==1)
						sub2=Character.toString(s2[j-dj]);
					 else{
						sub2= Character.toString(s2[j-dj]);
						for(c=dj-1; c>=1 ;c--)
							sub2=sub2.concat(Character.toString(s2[j-c]));
					}
				}

					v=d[i-di][j-dj];
					if(!sub1.equals(sub2)){
						p=ponderation.distTwoStrings(sub1,sub2);
						v += p;
					}
				
				if (v < min){
						min = v;
				}
			}
		}
		return min;
	}

		/** Compute Levenstein distance for two strings with pondered edition costs,
		 * using the multi-character operations given by the ponderation.
		 * @param s a string, 	@param t another string, @param max not used.
		 * @return The edition distance between two strings. */
		public float LDpbp (String s, String t, int max)
		{

			int n; // length of s
			int m; // length of t
			int i; // iterates through s
			int j; // iterates through t
			EditPath path = null;

			// Step 1
			n = s.length ();
			m = t.length ();
			if (n == 0) return m;
			if (m == 0) return n;
			char[] s1 = s.toCharArray();
			char[] s2 = t.toCharArray();
			float[][] d = new float[n + 1][m + 1]; // matrix
		
			//initialize 
			for (i = 0; i <= n; i++)
				d[i][0] = i;

			for (j = 0; j <= m; j++)
				d[0][j] = j;

			// Step 3
			max=20;

			float bestSoFar=300;
			int besti=0,bestj=0;
			for (i = 1; i <= n; i++)
			{
				for (j = 1; j <= m; j++)
				{
					d[i][j] = MinimumPath(d, ponderation,  path, s1, s2, i, j, ponderation.getLookAt(s1[i-1],s2[j-1]));

					// Only cell (n,m) can set bestSoFar, so the result is d[n][m], or 300 if that
					// cell is never reached.
					if(i==n && j==m)if(d[i][j]<bestSoFar) {bestSoFar=d[i][j];besti=i;bestj=j;}
				}

			}

			return bestSoFar;

		}

	public String getLastPathS() {
		return lastPathS;
	}

	public String getLastPathT() {
		return lastPathT;
	}

	public  String[][] getLastPathAsAlign() {
		return lastPath;
	}

        private void displayMatrix(String s, String t, float[][] d) {

	 	int i,j; // iterate through s and t
	 	char s_i; // ith character of s

		out.printf ("  ");
		for (j = 1; j <= t.length (); j++)
	 		out.printf ("%5.5s ", t.charAt (j - 1));
		out.println ("");
		for (i = 1; i <= s.length (); i++) {
	 		s_i = s.charAt (i - 1);
			out.print (s_i+":");
	 		for (j = 1; j <= t.length (); j++) {
	     			out.printf ("%5.2f ", d[i][j]);
			}
			out.println ("");
		}
	}
	/**
	 * Compute Levenstein distance (pondered) for two strings.
	 * Compute a similarity measure (0-1) between two strings.
	 * Uses Levenstein edit distance, pondered with string elementary
	 * distances contained in {@link Distance#ponderation}.
	 * 
	 * @param s A string.
	 * @param t Another string.
	 * @return A float value contained between 0 and 1, where 1 means
	 * high similarity. */

	public float LDsim (String s, String t)
	{

		int n;
		n = s.length ();
		if (n == 0)
			return (float) 0;
		int m = t.length ();
		if (m == 0)
			return (float) 0;
		float d = LDp (s, t);
		// normalizes by the longest length
		if (n > m){
			// Dividing by the longer length gives, for example, 1 - 1/4 = 0.75 for "abcd" and
			// "abce" when their substitution costs 1. Weights above 1 can make the result
			// negative.
			return 1 - d / n;}
		else{
			return 1 - d / m;}
	}

	/**
	 * Compute Levenstein distance (pondered) for two strings.
	 * Compute a similarity measure (0-1) between two strings.
	 * Uses Levenstein edit distance, pondered with string elementary distances contained in {@link Distance#ponderation}.
	 * Relies on {@link #LDpbp(String s, String t)}.
	 *
	 * @param s A string.
	 * @param t Another string.
	 * @return A float value contained between 0 and 1, where 1 means high similarity.
	 */

	public float LDsimpbp (String s, String t)
	{
		if(debug>0) System.err.println ("SIM:"+s+"//"+t);
		int n;
		n = s.length ();
		if (n == 0)
			return (float) 0;
		int m = t.length ();
		if (m == 0)
			return (float) 0;
		float d = LDpbp (s, t);
		if(debug>0) System.err.println ("SIM:"+s+"//"+t+"="+d);
		// normalizes by the longest length
		if (n > m){
			return 1 - d / n;}
		else{
			return 1 - d / m;}
	}

	/**
	 * Compute Levenstein distance (pondered) for two strings.
	 * Compute a similarity measure (0-1) between two strings.
	 * Uses Levenstein edit distance, pondered with string
	 * elementary distances contained in {@link Distance#ponderation}.
	 * Relies on {@link #LDpbp(String src, String dst)}.
	 * @param src A string.
	 * @param dst Another string.
	 * @return A float value contained between 0 and 1, where 1 means maximum similarity (eg : identical strings).
	 */
	private float nameSimilarityWithSpace (String src, String dst)
	{
		// Final statement determines end of name...
		float d = LDpbp (src + " ", dst + " ");
		// Retrieve alignment steps
		// Number of steps on source
		int n = lastPathS.split ("/").length-1;
		if (n == 0)
			return (float) 0;
		if (src.length () < n)
		n = src.length ();
		// Number of steps on target
		int m = lastPathT.split ("/").length-1;
		if (m == 0)
			return (float) 0;
		if (dst.length () < m)
		m = dst.length ();
		float sim;
		// normalizes - power modifier
		if (n > m){
			sim=1 - d / n;}
		else{
			sim=1 - d / m;}
		return(sim);
	}

	/**
	 * Computes name similarity between two strings.
	 * Compute a similarity measure (0-1) between two names.
	 * Uses Levenstein edit distance, pondered with string elementary distances contained in {@link Distance#ponderation}.
	 *
	 * @param src A string (proposed name).
	 * @param dst Another string (reference name).
	 * @return A float value contained between 0 and 1, where 1 means maximum similarity (eg : identical strings).
	 */
	public float nameSim (String src, String dst)
	{
		// Both strings are compared in lower case
		float d=0;
		String sp=src.toLowerCase();
		String tp=dst.toLowerCase();
		// Arbitrary, but always chooses the same order for comparing strings
		boolean firstSrc=sp.compareTo(tp) >= 0;
		// First comparison
		if(firstSrc)
			d = nameSimilarityWithSpace (src,dst);
		else
			d = nameSimilarityWithSpace (dst,src);
	 	// Word rotation is tried only below 0.9, and each rotated score is scaled by 0.95, so a
	 	// rotated match can never reach 1.
	 	if(d<0.9){
	 		// To be done: separators should be ponderated but not considered only as plain spaces!
                 	// Try matching with rotated words -- suppose single space (for Japanese or English)
			String[]sNameParts=sp.split("[ \\-]");
	 		String[]tNameParts=tp.split("[ \\-]");
			if(debug>0)System.err.println("src="+src+" dst="+dst+" sl="+sNameParts.length+" dl="+tNameParts.length);
			if(sNameParts.length>tNameParts.length ||
				((sNameParts.length==tNameParts.length) && (sNameParts.length>1) &&firstSrc)) {
				if(debug>0)System.err.println("Before: d="+d);
				for(int i=0; i<sNameParts.length; i++) {
					// Moves the last space- or hyphen-separated word to the front. Repeating this
					// once per word goes through every rotation, so the last pass gives back the
					// starting order.
					sp=sp.replaceAll ("(.*?)([ \\-])([^\\- ]+)+$", "$3$2$1");
					float distSP =(float)0.95*(firstSrc?(float)nameSimilarityWithSpace (sp,tp):(float)nameSimilarityWithSpace (tp,sp));

					if(debug>0)System.err.println("test for '"+sp+"'/tp='"+tp+"'="+distSP);

					if(distSP>d) {
						d=distSP;
					}
				}
			}else{
                 		// Rotate the words of the target name
				if(tNameParts.length>1) {
					for(int i=0; i<tNameParts.length; i++) {
						tp=tp.replaceAll ("(.*?)([ \\-])([^\\- ]+)+$", "$3$2$1");
						float distDP =0.95F
							*(firstSrc?(float)nameSimilarityWithSpace (sp,tp):(float)nameSimilarityWithSpace (tp,sp));

						if(debug>0)System.err.println("test for '"+sp+"'/tp='"+tp+"'="+distDP);

						if(distDP>d) {
							d=distDP;
						}
					}
				}
			}
		}
		// Output
		return d;
	}
}
