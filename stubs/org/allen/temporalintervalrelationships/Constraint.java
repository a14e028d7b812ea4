/*
 * STAND-IN for the Allen interval-algebra library org.allen.temporalintervalrelationships (an
 * outside library that no registry here serves): a constraint "source REL target", where REL is a
 * set of Allen's thirteen basic relations given as bits (see ConstraintNetwork).
 */
package org.allen.temporalintervalrelationships;

public class Constraint<E> {

	private Node<E> sourceNode;
	private Node<E> destinationNode;
	private short constraints;

	public Constraint(Node<E> sourceNode, Node<E> destinationNode, short constraints) {
		this.sourceNode = sourceNode;
		this.destinationNode = destinationNode;
		this.constraints = constraints;
	}

	public Node<E> getSourceNode() {
		return sourceNode;
	}

	public Node<E> getDestinationNode() {
		return destinationNode;
	}

	public short getConstraints() {
		return constraints;
	}
}
