package au.edu.renvira.cbbc.util;

/**
 * The checked exception wrapping all failures of the CBBC utilities.
 */
public class CBBCException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * C'tor.
     * 
     * @param message
     *            The reason for the failure.
     */
    public CBBCException(String message) {
        super(message);
    }

    /**
     * C'tor.
     * 
     * @param cause
     *            The underlying failure.
     */
    public CBBCException(Throwable cause) {
        super(cause);
    }
}
