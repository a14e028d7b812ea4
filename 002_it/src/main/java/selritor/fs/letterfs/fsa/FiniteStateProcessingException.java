/*
 * Checked exception that carries a message about failed finite-state processing.
 */
package selritor.fs.letterfs.fsa;

public class FiniteStateProcessingException extends Exception {
    public  FiniteStateProcessingException(String message) {
        super(message);
    }
}
