package app.strings;

/**
 * Stand-in for the hidden-string decoder: it decodes nothing and returns its argument (DEVELOPERS.md).
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
