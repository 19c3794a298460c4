package app.events;

/**
 * Holder of the kinds the processing pipeline handles an event as.
 */
public interface EventTrigger {

    enum EventKind {
        Touch, View, Dialog, Activity, Fragment, StartScreenName, PageUnload, Tilt, Key, AppBackground, Web,
        PayLoad, Crash, Custom, Debug
    }
}
