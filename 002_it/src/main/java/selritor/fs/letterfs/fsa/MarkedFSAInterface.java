package selritor.fs.letterfs.fsa;

/**
 * Automata whose states can carry a mark.
 */
public interface MarkedFSAInterface {

    public void markState(int state);

    public void unmarkState(int state);

    /**
     * True after markState on the state, until unmarkState is called on it.
     */
    public boolean isMarkedState(int state);
}
