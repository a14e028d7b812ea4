package selritor.fs.letterfs.fsa;

/**
 * Reading words through an automaton, following the first
 * transition with the current symbol.
 */
public interface TraversingFSAInterface {

    /* Whether the word leads from the initial state to a final state */
    public boolean acccepts(String word);

    /* Whether the word leads from state to a final state */
    public boolean acccepts(String word, int state);

    /* Length of the longest prefix of word readable from the initial state */
    public int longestPrefix(String word);

    /* Length of the longest prefix of word readable from state */
    public int longestPrefix(String word, int state);

    /* State reached by reading word from the initial state, -1 if it cannot be read */
    public int delta(String word);

    /* State reached by reading word from state, -1 if it cannot be read */
    public int delta(String word, int state);

    /* State reached by reading the first len symbols of word from state, -1 if they cannot be read */
    public int delta(String word, int len, int state);
}
