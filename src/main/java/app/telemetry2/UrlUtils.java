/*
 * URL helpers for joining paths, checking validity, pulling a query parameter value out of raw
 * bytes, and parsing a query string into an ordered map. extractValue locates a key's bytes with
 * ByteArrayUtils and passes the position after the key to bytesUntilAmp, which copies up to the
 * next ampersand. parseQuery splits on & and =, then URL-decodes each pair as UTF-8.
 */
package app.telemetry2;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;
import logging.LoggerFactory;

public class UrlUtils {


    public static final Logger log = LoggerFactory.getLogger(UrlUtils.class);

    public static final byte[] ampByte = new byte[]{'&'};
    public static final String utf8Name = Charset.forName("UTF-8").displayName();

    /**
     * A null secondaryUrl leaves primaryUrl as it is, and a null primaryUrl gives null even if
     * secondaryUrl is set.
     */
    public static String join(String primaryUrl, String secondaryUrl) {
        if (primaryUrl != null && secondaryUrl != null) {
            return primaryUrl + "/" + secondaryUrl;
        } else {
            return primaryUrl != null ? primaryUrl : null;
        }
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * The byte at startIndex is skipped, so copying starts one past it and runs to the next & or
     * to the end. Example: for id=42&x with startIndex 2, the result is the bytes 42.
     */
    public static byte[] bytesUntilAmp(byte[] bytes, int startIndex) {
        if (bytes == null || bytes.length <= startIndex + 2) {
            return new byte[]{};
        }

        int ampIndex = ByteArrayUtils.indexOfFrom(bytes, ampByte, startIndex);
        if (ampIndex == -1)
            ampIndex = bytes.length;
        if (ampIndex > startIndex) {
            return Arrays.copyOfRange(bytes, startIndex + 1, ampIndex);
        }

        return new byte[]{};
    }

    /**
     * keyIndex is used as the key's start and must be non-negative; the value is cut to maxLength.
     * Example: key id with maxLength 1 on id=42 gives 4. A missing key or an empty value gives an
     * empty array.
     */
    public static byte[] extractValue(byte[] bytes, byte[] key, int maxLength) {
        int keyIndex = ByteArrayUtils.indexOf(bytes, key);
        int index = key.length + keyIndex;
        if (keyIndex >= 0 && index < bytes.length) {
            byte[] copied = UrlUtils.bytesUntilAmp(bytes, index);
            if (copied.length > 0) {
                return copied.length > maxLength ? Arrays.copyOfRange(copied, 0, maxLength) : copied;
            }
        }
        return new byte[]{};
    }


    /**
     * Accepts a full URL or a bare query, using the text after the first ? when that ? comes after
     * index 0. Pairs without exactly one = or with an empty side are dropped. A repeated key
     * overwrites the earlier value but keeps its first position in the map.
     */
    public static Map<String, String> parseQuery(String query) {

        Map<String, String> queryData = new LinkedHashMap<>();

        if (TextUtils.isEmpty(query))
            return queryData;
        int paramIndex = query.indexOf('?');
        if (paramIndex > 0)
            query = query.substring(paramIndex + 1);

        if (!query.contains("="))
            return queryData;

        for (String pair : query.split("&")) {
            final String[] keyValue = pair.split("=");
            try {
                if (keyValue.length == 2 && !TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1])) {
                    keyValue[0] = keyValue[0].replace("&", "");
                    keyValue[1] = keyValue[1].replace("&", "");
                    if (!TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1])) {
                        queryData.put(URLDecoder.decode(keyValue[0], utf8Name), URLDecoder.decode(keyValue[1], utf8Name));
                    }
                }
            } catch (Exception ex) {
                // Decoding errors, such as a malformed percent escape, are logged, and only that
                // pair is skipped.
                log.logException('e', "failed to parse pair=%s", ex, pair);
            }
        }
        return queryData;
    }

}
