package app.monitor;

/**
 * A part that is started once and answers whether it started.
 */
public interface BaseEvent {

    boolean start();
}
