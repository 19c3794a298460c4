package app.snapshot;

import app.errors.EventAbortedException;
import app.errors.ProcessingException;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import logging.Logger;
import logging.LoggerFactory;
import app.overlay.PluginRegistry;

/**
 * Generic {@link PipelineStage implementation} providing common features:
 * <ul>
 *  <li> basic processing flow control </li>
 *  <li> next stage link management </li>
 *  <li> processing time logging </li>
 * </ul>
 *
 */
public abstract class BaseEventProcessor implements PipelineStage {
    public static final Logger LOG = LoggerFactory.getLogger(BaseEventProcessor.class);

    public PluginRegistry services;

    /**
     * Create an instance with {@code NULL} services.
     */
    public BaseEventProcessor() {
    }

    /**
     * Create {@link BaseEventProcessor} stage
     * @param services Plugin registry
     */
    public BaseEventProcessor(PluginRegistry services) {
        this.services = services;
    }


    /**
     * The timing covers only this stage's processEvent. Discard is turned into EventAbortedException,
     * so no later stage runs. Stages form a singly linked chain, and a null next ends it. The next
     * stage runs inside this call, after the log lines.
     */
    @Override
    public void process(EventKind eventKind, EventInfo ei, ViewSegmentTracker viewSession) throws app.errors.PipelineException {
        long t0 = System.currentTimeMillis();
        ProcessResult result = processEvent(eventKind, ei, viewSession);
        boolean perfLoggable = LOG.isLoggable();
        if( debugEnabled && perfLoggable) {
            // printing a delimiter for debugging
            LOG.log('d', "==================================================================");
        }
        if( perfLoggable) {
            LOG.log('d', "Processor %s processing time took %d", toString(), (System.currentTimeMillis() - t0));
        }
        if(result == ProcessResult.Discard) {
            throw new EventAbortedException(String.format("Event aborted at processor %s", this));
        }
        if( next != null) {
            next.process(eventKind, ei, viewSession);
        }
    }


    /**
     * Actual data processing logic.
     * E.g. event description building
     * @return Flow control result:
     * if {@link ProcessResult#Discard} is returned the pipeline will not continue
     * with further stages
     */
    public abstract ProcessResult processEvent(EventKind eventKind, EventInfo ei, ViewSegmentTracker viewSegmentTracker) throws ProcessingException;


    /**
     * Purely for logging verbosity
     */
    public void enableDebugLogging() {
        this.debugEnabled = true;
    }

    public PipelineStage next;
    public boolean debugEnabled;

    /**
     * Flow control result from
     * {@link BaseEventProcessor#processEvent}.
     * {@link #Discard} aborts the event and does not forward the data to the next processing stage
     */
    public enum ProcessResult { Discard, Processed };

    @Override
    public PipelineStage getNext() {
        return next;
    }

    @Override
    public void setNext(PipelineStage stage) {
        this.next = stage;
    }
}
