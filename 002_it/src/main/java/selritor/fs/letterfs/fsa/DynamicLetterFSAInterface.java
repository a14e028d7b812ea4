package selritor.fs.letterfs.fsa;

/**
 * An interface for dynamic FSAs whose transitions
 * carry a character as label
 */
public interface DynamicLetterFSAInterface extends LetterFSAInterface, DynamicFSAInterface {}
