package org.dalritix.stringSim;

/**
 * Simple data representation of one path between two strings, as
 * it was calculated by Levenshtein's edit algorithm.
 * 
 * 
 */
public class EditPath {

	/** Minimum edit path between each sub-strings. 
	 * <code>{ x, y, { p1, p2 } }</code> minimum path between substring
	 * <code>p1</code> and substring <code>p2</code> with length <code>x</code>
	 * and <code>y</code> (respectively).
	 */
	String path[][][];
	/** Number of calculated paths. */
	int l = 0;
	
	/** Default construction. Sets up an empty edit path. */
	public EditPath() {
		// Fixed 255x255 table: lengths of 255 or more throw ArrayIndexOutOfBoundsException.
		path = new String[255][255][2];
		// initialize root.
		path[0][0][0] = "";
		path[0][0][1] = "";
	}
	
	/** Adds an new path.
	 * 
	 * @param i First substring length 
	 * @param j Second substring (target) length
	 * @param s1 First substring (source)
	 * @param s2 Second substring (target)
	 */
	public void addPath(int i, int j, String s1, String s2) {
		path[i][j][0] = s1;
		path[i][j][1] = s2;
		// Counts every call, including ones that overwrite the same cell, so l does not equal the
		// number of distinct cells.
		++l;
	}
	
	/** Adds a new path between characters.
	 * 
	 * @param i	Position on source string.
	 * @param j Position on target string.
	 * @param s1 Character on source string.
	 * @param s2 Character on target string.
	 */
	public void addPath(int i, int j, char s1, char s2) {
		path[i][j][0] = "" + s1;
		path[i][j][1] = "" + s2;
		++l;
	}

	/** Get stored path.
	 * 
	 * @param i Position on source string.
	 * @param j Position on target string.
	 * @param side Select source (<code>0</code>) or target path(<code>1</code>)
	 * @return The current path, string form.
	 */
	public String get(int i, int j, int side) {
		return path[i][j][side];
	}

    public String[] asArray(int i, int j, int side) {
		return path[i][j][side].split("/");
    }
    
	/** Converts result to alignment format.
	 * 
	 * @param i Position on source string.
	 * @param j Position on target string.
	 * @return The corresponding alignment for this path.
	 */
	public String[][] asAlign(int i, int j) {
		String[] s= path[i][j][0].split("/");
		String[] t = path[i][j][1].split("/");
		int start = 0;
		if(s[0].equals(""))
			s[0]="$";
		if(t[0].equals(""))
			t[0]="$";
		String[][] res;
		// An empty path side becomes "$", and a leading "$"/"$" pair stands for the root and is
		// skipped. Example: "/a/b" against "/a/c" gives {a,a},{b,c}.
		if (s[0].equals("$") && t[0].equals("$")) {
			start = 1;
			res = new String[s.length - 1][2];
			}
		else
			res = new String[s.length][2];
		int m = 0;
		for (int k = start; k < s.length; k++) {
			res[m][0] = s[k];
			// A target with fewer segments than the source is padded with "$"; extra target
			// segments are dropped.
			if (k < t.length) {
				res[m][1] = t[k];
				} else
				res[m][1] = "$";
			m++;
			}
		return res;
		}

	/** Display path as a string.
	 * 
	 * @param i Position on source string.
	 * @param j Position on target string.
	 * @return String representing current path.
	 */
	public String pathToString(int i, int j) {
		String s = "";
		int k;
		int first = 1;
		for (k = 0; k < 2; k++) {
			if (first > 0) {
				s = s + '/';
				first = 0;
			}
			// This appends the stored source path, then the target path, separated by '/'.
			s = s + (k > 0 ? "/" : "") + path[i][j][k];
		}
		return (s);
	}

}
