/*
 * A mutable pair of counters for one state: the constructor or set fixes both at once, and each
 * increment method adds one to its own side, so the degrees can be counted one transition at a
 * time.
 */
package selritor.fs.letterfs.fsa;

/**
 * Number of incoming and outgoing transitions of a state.
 */
public class InOutDegree {

    private int inDegree;
    private int outDegree;

    public InOutDegree(int inDegree, int outDegree) {
        this.inDegree = inDegree;
        this.outDegree = outDegree;
    }

    public int getInDegree() {
        return inDegree;
    }

    public int getOutDegree() {
        return outDegree;
    }

    public void incrementInDegree() {
        inDegree++;
    }

    public void incrementOutDegree() {
        outDegree++;
    }

    public void set(int inDegree, int outDegree) {
        this.inDegree = inDegree;
        this.outDegree = outDegree;
    }
}
