package app.parser;

/**
 * What a JSON byte parser reports: a value of an object's key, or an element of an array.
 */
public final class ByteParser {

    public enum ParseEvent {
        Value, Element
    }

    private ByteParser() {
    }
}
