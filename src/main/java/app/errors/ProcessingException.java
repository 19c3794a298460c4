package app.errors;

/**
 * Failure of an event processor (BaseEventProcessor.process2).
 */
public class ProcessingException extends PipelineException {

    public ProcessingException(String message) {
        super(message);
    }
}
