package selritor.fs.letterfs.fsa;

/**
 * Abstract base class for traversable dynamic letter finite state
 * automata implementations based on transitions marked with final
 * states.
 *
 *@see DynamicLetterMarkedTravFSAInterface
 **/
public abstract class AbstractDynamicLetterMarkedTravFSA
   extends AbstractLetterFSA
   implements DynamicLetterMarkedTravFSAInterface {
}
