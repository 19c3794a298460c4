package app.strings;

/**
 * Stand-in for the app's hidden-string decoder, which app.prefs.ResourceStrings calls and which is not part
 * of this code. It decodes nothing: it returns its argument as given.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
