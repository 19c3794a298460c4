package app.errors;

/**
 * Failure of an event processor (BaseEventProcessor.processEvent).
 */
public class ProcessingException extends PipelineException {

    public ProcessingException(String message) {
        super(message);
    }
}
