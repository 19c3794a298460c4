/*
 * Supplies fixed strings decoded through StringDecoder, one per accessor, plus one value that is
 * Base64-encoded after decoding.
 */
package app.prefs;

import android.util.Base64;

import app.strings.StringDecoder;

public class ResourceStrings {
    public static final String getKeyOne() {
        return StringDecoder.decode("J44x");
    }
    public static final String getEncodedKey() {
        final String decodedValue = StringDecoder.decode("J44X");
        // getBytes uses the platform default charset, and Base64.DEFAULT ends the output with a
        // newline.
        final String base64encoded = Base64.encodeToString(decodedValue.getBytes(), Base64.DEFAULT);
        return base64encoded;
    }
    public static final String getKeyTwo() {
        return StringDecoder.decode("J44p");
    }
    public static final String getKeyThree() {
        return StringDecoder.decode("J44R");
    }
    public static final String getKeyFour() {
        return StringDecoder.decode("J444");
    }
    public static final String getKeyFive() {
        return StringDecoder.decode("J44J");
    }
}
