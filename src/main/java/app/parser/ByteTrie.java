/*
 * Scans a JSON object or array in a byte buffer and reports byte offsets instead of building
 * values. Each key goes to onKey, then each scalar member value to onValue and each scalar array
 * element, with its index, to onElement. Nested objects and arrays are recursed into but are not
 * reported themselves. value, object and array call each other and share pos as the cursor.
 */
package app.parser;

/**
 * Walks a JSON document in a byte buffer without building it, and tells a listener where each key
 * and each scalar value lies, so that values can be overwritten in place.
 */
public class ByteTrie {

    /**
     * The state of the current parse, shared by every method, so one instance handles one parse at
     * a time.
     */
    public byte[] buffer;
    public int pos;
    public ParserListener listener;

    public void parse(byte[] buffer, int offset, ParserListener listener)
            throws IncompleteInputException, UnsupportedPayloadException {
        this.buffer = buffer;
        this.pos = offset;
        this.listener = listener;
        skipSpace();
        // The root must be an object or array, so a bare scalar is refused. Bytes after the root
        // are never read.
        if (pos >= buffer.length || (buffer[pos] != '{' && buffer[pos] != '[')) {
            throw new UnsupportedPayloadException("payload is no JSON object or array");
        }
        // keyStart and index are both -1, so the root itself is never reported.
        value(-1, 0, -1);
    }

    /** Reads the value at pos; keyStart >= 0 for an object member, index >= 0 for an array element. */
    public final void value(int keyStart, int keyLength, int index) throws IncompleteInputException, UnsupportedPayloadException {
        skipSpace();
        byte b = peek();
        if (b == '{') {
            pos++;
            object();
            return;
        }
        if (b == '[') {
            pos++;
            array();
            return;
        }
        int start;
        int length;
        if (b == '"') {
            pos++;
            start = pos;
            // start is the byte after the opening quote and length stops before the closing one,
            // so the quotes are excluded. The next line steps past the closing quote.
            length = stringEnd() - start;
            pos++;
        } else {
            start = pos;
            // Unquoted scalars run up to a delimiter or whitespace. In [12] the value starts at 1,
            // stops at ] and gets length 2.
            while (pos < buffer.length && ",}] \t\r\n".indexOf(buffer[pos]) < 0) {
                pos++;
            }
            if (pos >= buffer.length) {
                throw new IncompleteInputException("input ends in a value");
            }
            length = pos - start;
        }
        if (keyStart >= 0) {
            listener.onValue(ByteParser.ParseEvent.Value, buffer, keyStart, keyLength, start, length);
        } else if (index >= 0) {
            listener.onElement(ByteParser.ParseEvent.Element, buffer, start, length, index);
        }
    }

    public final void object() throws IncompleteInputException, UnsupportedPayloadException {
        skipSpace();
        if (peek() == '}') {
            pos++;
            return;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw new UnsupportedPayloadException("object key expected at " + pos);
            }
            pos++;
            int keyStart = pos;
            int keyLength = stringEnd() - keyStart;
            pos++;
            // onKey fires before the value is read, so a listener sees the key first even when the
            // value is nested.
            listener.onKey(buffer, keyStart, keyLength);
            skipSpace();
            if (peek() != ':') {
                throw new UnsupportedPayloadException("':' expected at " + pos);
            }
            pos++;
            value(keyStart, keyLength, -1);
            skipSpace();
            byte b = peek();
            // pos moves past the separator before it is checked, which is why the message uses pos
            // - 1.
            pos++;
            if (b == '}') {
                return;
            }
            if (b != ',') {
                throw new UnsupportedPayloadException("',' or '}' expected at " + (pos - 1));
            }
        }
    }

    public final void array() throws IncompleteInputException, UnsupportedPayloadException {
        skipSpace();
        if (peek() == ']') {
            pos++;
            return;
        }
        for (int index = 0; ; index++) {
            value(-1, 0, index);
            skipSpace();
            byte b = peek();
            pos++;
            if (b == ']') {
                return;
            }
            if (b != ',') {
                throw new UnsupportedPayloadException("',' or ']' expected at " + (pos - 1));
            }
        }
    }

    /** The offset of the closing quote of the string starting at pos. */
    public final int stringEnd() throws IncompleteInputException {
        int i = pos;
        while (i < buffer.length && buffer[i] != '"') {
            // A backslash skips the next byte, so an escaped quote does not end the string.
            // Escapes stay undecoded in the reported offsets.
            i += buffer[i] == '\\' ? 2 : 1;
        }
        if (i >= buffer.length) {
            throw new IncompleteInputException("input ends in a string");
        }
        pos = i;
        return i;
    }

    public final byte peek() throws IncompleteInputException {
        if (pos >= buffer.length) {
            throw new IncompleteInputException("input ends at " + pos);
        }
        return buffer[pos];
    }

    public final void skipSpace() {
        while (pos < buffer.length && (buffer[pos] == ' ' || buffer[pos] == '\t' || buffer[pos] == '\r' || buffer[pos] == '\n')) {
            pos++;
        }
    }
}
