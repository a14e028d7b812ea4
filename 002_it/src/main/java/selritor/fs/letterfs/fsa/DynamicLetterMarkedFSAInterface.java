/*
 * Joins the dynamic letter automaton and state-marking operations into one interface type.
 */
package selritor.fs.letterfs.fsa;

public interface DynamicLetterMarkedFSAInterface extends DynamicLetterFSAInterface, MarkedFSAInterface {

}
