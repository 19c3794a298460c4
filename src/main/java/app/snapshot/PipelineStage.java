package app.snapshot;

import androidx.annotation.NonNull;

import app.errors.PipelineException;
import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;

/**
 * Interface representing a stage in the event processing pipeline
 */
public interface PipelineStage {
    /**
     * Get the next stage in the pipeline
     *
     * @return The next stage
     */
    PipelineStage getNext();

    /**
     * Set the next stage in the pipeline
     *
     * @param stage The next stage
     */
    void setNext(PipelineStage stage);

    /**
     * Process an event
     *
     * @param type  Type of event
     * @param info  Event information
     * @param extra Additional context
     */
    void process(
            EventTrigger.EventKind type, @NonNull EventInfo info, ViewSegmentTracker extra)
            throws PipelineException;
}
