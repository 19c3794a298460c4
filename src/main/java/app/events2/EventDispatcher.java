/*
 * Declares how EventData is routed to callbacks keyed by EventType, and lists the kinds of events.
 * A callback is registered for a type, and dispatch delivers data of that type to it.
 */
package app.events2;

public interface EventDispatcher {
    void registerCallback(EventDispatcher.EventType type, EventDispatcher.EventCallback callback);

    void dispatch(EventDispatcher.EventType type, EventData data);

    public interface EventCallback {
        void onEvent(EventData eventData);
    }

    enum EventType {
        ViewFocusedChanged,
        ViewTouched,
        ViewItemSelected,
        WebViewEvent,
        DialogPopup,
        StartScreenName,
        Error,
        Custom,
        PayLoad,
        PageUnload,
        Background,
        DomBlob,
        ActivityLoaded,
        Stats,
        Debug;

        /**
         * Lists all fifteen constants in declaration order, the same as values(), and builds a new
         * array on every call.
         */
        public static EventType[] allTypes() {
            return new EventType[] {
                    ViewFocusedChanged,
                    ViewTouched,
                    ViewItemSelected,
                    WebViewEvent,
                    DialogPopup,
                    StartScreenName,
                    Error,
                    Custom,
                    PayLoad,
                    PageUnload,
                    Background,
                    DomBlob,
                    ActivityLoaded,
                    Stats,
                    Debug
            };
        }
    }
}
