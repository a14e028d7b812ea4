package selritor.fs.letterfs.fsa;

/**
 * Abstract base class for dynamic letter finite state automata
 * implementations based on transitions marked with final
 * states.
 *
 *@see DynamicLetterMarkedFSAInterface
 *@see DynamicLetterMarkedFSA_Impl
 **/
public abstract class AbstractDynamicLetterMarkedFSA
   extends AbstractLetterFSA
   implements DynamicLetterMarkedFSAInterface {
}
