package app.result;

/**
 * The outcome of an asynchronous step: its result, whether it succeeded, and the error if not.
 */
public interface ResultCallback<T> {

    void onResult(T result, boolean success, Exception error);
}
