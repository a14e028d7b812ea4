/*
 * Checked exception whose only content is the message passed to Exception.
 */
package selritor.util.strings.distmetrics;

public class StringDistanceMetricException extends Exception {
    private static final long serialVersionUID = 1L;

    public StringDistanceMetricException(String arg0) {
        super(arg0);
    }
}
