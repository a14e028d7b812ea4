/*
 * STAND-IN for the Allen interval-algebra library org.allen.temporalintervalrelationships (an
 * outside library that no registry here serves): a network of interval nodes whose edges hold
 * sets of Allen's thirteen basic relations, one bit each (before 1, after 2, during 4,
 * contains 8, overlaps 16, overlapped by 32, meets 64, met by 128, starts 256, started by 512,
 * finishes 1024, finished by 2048, equals 4096). pathConsistency() narrows every edge by the
 * composition of the paths through a third node until nothing changes, and answers false when an
 * edge becomes empty, i.e. when the network is inconsistent.
 */
package org.allen.temporalintervalrelationships;

import java.util.ArrayList;

public class ConstraintNetwork<E> {

	static final short EQUALS = 4096, FULL = 8191;

	static final String[] NAMES = { "before", "after", "during", "contains", "overlaps",
			"overlapped by", "meets", "met by", "starts", "started by", "finishes", "finished by",
			"equals" };

	/** composition[i][j]: the relations possible between A and C when A (bit i) B and B (bit j) C */
	static final short[][] COMPOSITION = buildComposition();

	private ArrayList<Node<E>> nodes = new ArrayList<Node<E>>();
	private ArrayList<short[]> matrix = new ArrayList<short[]>();

	/** the bit of the basic relation between intervals [a1,a2] and [b1,b2] */
	static int basicRelation(int a1, int a2, int b1, int b2) {
		if (a2 < b1) return 0;
		if (a1 > b2) return 1;
		if (a1 == b1 && a2 == b2) return 12;
		if (a2 == b1) return 6;
		if (a1 == b2) return 7;
		if (a1 == b1) return a2 < b2 ? 8 : 9;
		if (a2 == b2) return a1 > b1 ? 10 : 11;
		if (a1 > b1 && a2 < b2) return 2;
		if (a1 < b1 && a2 > b2) return 3;
		return a1 < b1 ? 4 : 5;
	}

	/** every order of the six end points of three intervals shows up with the points 0..5 */
	private static short[][] buildComposition() {
		short[][] table = new short[13][13];
		for (int a1 = 0; a1 < 6; a1++) for (int a2 = a1 + 1; a2 < 6; a2++)
			for (int b1 = 0; b1 < 6; b1++) for (int b2 = b1 + 1; b2 < 6; b2++)
				for (int c1 = 0; c1 < 6; c1++) for (int c2 = c1 + 1; c2 < 6; c2++) {
					int ab = basicRelation(a1, a2, b1, b2);
					int bc = basicRelation(b1, b2, c1, c2);
					table[ab][bc] |= (short) (1 << basicRelation(a1, a2, c1, c2));
				}
		return table;
	}

	/** the relations of B to A when A stands in the given relations to B */
	static short converse(short constraints) {
		short result = 0;
		for (int i = 0; i < 13; i++) {
			if ((constraints & (1 << i)) != 0) {
				// the relations come in pairs (before/after, during/contains, ...); equals is its own
				result |= (short) (1 << (i == 12 ? 12 : (i % 2 == 0 ? i + 1 : i - 1)));
			}
		}
		return result;
	}

	static short compose(short first, short second) {
		short result = 0;
		for (int i = 0; i < 13; i++) {
			if ((first & (1 << i)) == 0) continue;
			for (int j = 0; j < 13; j++) {
				if ((second & (1 << j)) != 0) result |= COMPOSITION[i][j];
			}
		}
		return result;
	}

	public boolean addNode(Node<E> node) {
		if (nodes.contains(node)) return false;
		nodes.add(node);
		for (int i = 0; i < matrix.size(); i++) {
			short[] old = matrix.get(i);
			short[] row = new short[nodes.size()];
			System.arraycopy(old, 0, row, 0, old.length);
			row[old.length] = FULL;
			matrix.set(i, row);
		}
		short[] row = new short[nodes.size()];
		java.util.Arrays.fill(row, FULL);
		row[nodes.size() - 1] = EQUALS;
		matrix.add(row);
		return true;
	}

	/** narrows the edge between the constraint's nodes (and its converse); false if a node is unknown */
	public boolean addConstraint(Constraint<E> constraint) {
		int i = nodes.indexOf(constraint.getSourceNode());
		int j = nodes.indexOf(constraint.getDestinationNode());
		if (i < 0 || j < 0) return false;
		matrix.get(i)[j] &= constraint.getConstraints();
		matrix.get(j)[i] &= converse(constraint.getConstraints());
		return true;
	}

	public boolean pathConsistency() {
		int n = nodes.size();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int k = 0; k < n; k++) for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
				short current = matrix.get(i)[j];
				short narrowed = (short) (current & compose(matrix.get(i)[k], matrix.get(k)[j]));
				if (narrowed != current) {
					matrix.get(i)[j] = narrowed;
					matrix.get(j)[i] = converse(narrowed);
					changed = true;
				}
				if (narrowed == 0) return false;
			}
		}
		return true;
	}

	public String getConstraintStringFromConstraintShort(short constraints) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 13; i++) {
			if ((constraints & (1 << i)) != 0) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(NAMES[i]);
			}
		}
		return sb.toString();
	}
}
