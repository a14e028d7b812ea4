/*
 * Joins the dynamic marked letter automaton with traversal operations in one interface type.
 */
package selritor.fs.letterfs.fsa;

public interface DynamicLetterMarkedTravFSAInterface extends DynamicLetterMarkedFSAInterface, TraversingFSAInterface{

}
