package app.parser;

/**
 * Receives the places of keys and values in a JSON byte buffer as ByteTrie walks it. Ranges are
 * offsets into the buffer; a string's range is its text between the quotes.
 */
public interface ParserListener {

    /** A complete scalar value: the range of its key, then the range of the value. */
    void onValue(ByteParser.ParseEvent e, byte[] buffer, int keyStart, int keyLength, int valueStart, int valueLength);

    /** A complete scalar element of an array, at index. */
    void onElement(ByteParser.ParseEvent e, byte[] buffer, int valueStart, int valueLength, int index);

    /** A key was read; its value follows. */
    void onKey(byte[] buffer, int keyStart, int keyLength);
}
