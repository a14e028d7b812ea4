/*
 * STAND-IN for the Allen interval-algebra library org.allen.temporalintervalrelationships (an
 * outside library that no registry here serves). Only the members its callers use
 * (reasoning.Interval, reasoning.TestReasoning) are present: a node of a constraint network,
 * named by its identifier.
 */
package org.allen.temporalintervalrelationships;

public class Node<E> {

	private E identifier;

	public Node(E identifier) {
		this.identifier = identifier;
	}

	public E getIdentifier() {
		return identifier;
	}
}
