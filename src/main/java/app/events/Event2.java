package app.events;

/**
 * Holder of the kinds the processing pipeline handles an event as.
 */
public interface Event2 {

    enum EventKind {
        Touch, View, Dialog, Activity, Fragment, StartScreenName, PageUnload, Tilt, Key, AppBackground, Web,
        PayLoad, Crash, Custom, Debug
    }
}
