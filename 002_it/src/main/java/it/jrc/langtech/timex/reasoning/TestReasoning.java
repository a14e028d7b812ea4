/*
 * Builds a small Allen interval constraint network by hand and prints each step. Node1 is a dated
 * node and node2 an event held during it. Node3 is a second dated node whose relation to node1 is
 * worked out from the two intervals. Two constraints are added and path consistency is run, then a
 * third constraint (node2 after node3) is added and path consistency runs again. Only the second
 * run's result is printed.
 */
package it.jrc.langtech.timex.reasoning;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.allen.temporalintervalrelationships.Constraint;
import org.allen.temporalintervalrelationships.ConstraintNetwork;
import org.allen.temporalintervalrelationships.Node;

public class TestReasoning
{

  public static void main (String args[]) throws ParseException
  {
    ConstraintNetwork<Integer> myConstraintNetwork = new ConstraintNetwork<Integer>();
    
    // With the two-digit "yy" pattern, SimpleDateFormat takes a year written with more than two
    // digits literally, so "01/03/2010" parses as 1 March 2010 rather than being folded into a
    // century window.
    Date event_date = new SimpleDateFormat("dd/MM/yy").parse("01/03/2010");
    Interval metrical_interval = new Interval(event_date);
    Interval event_interval = new Interval();
    
    Date ref_date = new SimpleDateFormat("dd/MM/yy").parse("01/05/2010");
    Interval ref_interval = new Interval(ref_date);
    
    Node<Integer> node1 = new Node<Integer>(1);
    System.out.println(
          "ADDING (METRICAL) NODE: " + node1.getIdentifier() + " | " + 
          "LEFT BOUND: " + metrical_interval.getLeft_bound().toString() + " | " +
          "RIGHT BOUND: " + metrical_interval.getRight_bound().toString());
    
    Node<Integer> node2 = new Node<Integer>(2);
    System.out.println("ADDING (EVENT) NODE: " + node2.getIdentifier());

    System.out.println(myConstraintNetwork.addNode(node1));
    System.out.println(myConstraintNetwork.addNode(node2));

    // Relation.relation_mapping turns a relation name into the numeric code that Constraint
    // stores, and shortValue() narrows it to a short. Node2 is passed first, so the constraint
    // reads as node2 during node1.
    Constraint<Integer> constraint12 = new Constraint(node2, node1, Relation.relation_mapping.get("during").shortValue());
    System.out.println("ADDING \"" + myConstraintNetwork.getConstraintStringFromConstraintShort(constraint12.getConstraints()) + "\"" + 
        " relation between " + node2.getIdentifier() + " and " + node1.getIdentifier());
    
    
    Node<Integer> node3 = new Node<Integer>(3);
    System.out.println(myConstraintNetwork.addNode(node3));
    System.out.println("ADDING (METRICAL) NODE: " + node3.getIdentifier() + " | " + 
        "LEFT BOUND: " + ref_interval.getLeft_bound().toString() + " | " +
        "RIGHT BOUND: " + ref_interval.getRight_bound().toString());

    
    // This relation is not named by hand: Relation compares the 1 March and 1 May intervals, and
    // the name it leaves in r.relation is looked up in relation_mapping like the literal names.
    Relation r = new Relation(metrical_interval, ref_interval);
    String relazione = r.relation;
    Constraint<Integer> constraint13 = new Constraint(node1, node3, Relation.relation_mapping.get(relazione).shortValue());
    System.out.println("ADDING \"" + relazione + "\"" + " relation between " + node1.getIdentifier() + " and " + node3.getIdentifier());
  
    
    Constraint<Integer> constraint23 = new Constraint(node2, node3, Relation.relation_mapping.get("after").shortValue());
    // Unlike the other messages, this one prints the numeric code taken from relation_mapping
    // rather than the relation name.
    System.out.println("TESTING \"" + Relation.relation_mapping.get("after") + "\"" + " relation between " + node2.getIdentifier() + " and " + node3.getIdentifier());

    
    myConstraintNetwork.addConstraint(constraint12);
    myConstraintNetwork.addConstraint(constraint13);
    
    // The first pass runs over only the two constraints added so far, and its return value is
    // discarded. The pass after constraint23 is added is the one that gets printed.
    myConstraintNetwork.pathConsistency();
    myConstraintNetwork.addConstraint(constraint23);
    
    System.out.println(myConstraintNetwork.pathConsistency());
  }

}
