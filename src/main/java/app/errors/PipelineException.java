package app.errors;

/**
 * Failure of a pipeline stage (PipelineStage.process).
 */
public class PipelineException extends Exception {

    public PipelineException(String message) {
        super(message);
    }
}
