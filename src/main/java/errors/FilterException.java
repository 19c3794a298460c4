package errors;

/**
 * Checked failure of a view filter (view.helpers.ViewFilter.matches).
 */
public class FilterException extends Exception {

    public FilterException(String message) {
        super(message);
    }

    public FilterException(Throwable cause) {
        super(cause);
    }
}
