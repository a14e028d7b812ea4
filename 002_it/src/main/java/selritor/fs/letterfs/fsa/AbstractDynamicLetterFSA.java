package selritor.fs.letterfs.fsa;

/**
 * Abstract base class for dynamic letter finite state automata
 * implementations.
 *
 *@see DynamicLetterFSAInterface
 **/
public abstract class AbstractDynamicLetterFSA
   extends AbstractLetterFSA
   implements DynamicLetterFSAInterface {
}
