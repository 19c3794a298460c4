package app.capture;

import logging.Logger;
import app.telemetry2.ByteArrayUtils;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CaptureUtils {
    /**
     * Appends to any existing values for the field. Keys compare the way the map compares them, so
     * names differing only in case stay separate in a HashMap.
     */
    public static void addHeaderValue(Map<String, List<String>> headers, String field, String fieldValue) {
        // always add but not override
        List<String> list = headers.get(field);
        if (list == null) {
            list = new ArrayList<String>();
        }
        list.add(fieldValue);
        headers.put(field, list);
    }

    /**
     * Writes specified byte to given {@link ByteArrayOutputStream} if the limit
     * is not exceeded. If it does, this will not write to the output stream.
     * 
     * @param b
     *            The byte to write.
     * @param limit
     *            The maximum size of the stream.
     * @param os
     *            The output stream.
     * @return true if the output stream had already reached its limit,
     *         otherwise false.
     */
    public static boolean writeByteWithLimit(int b, int limit, ByteArrayOutputStream os, Logger log) {
        boolean limitExceeded = false;
        try {
            // Example: with limit 4 and 4 bytes held, the byte is dropped and true is returned. A
            // write failure is logged and reported as not exceeded.
            if (os.size() < limit) {
                os.write(b);
            } else {
                limitExceeded = true;
            }
        } catch (Exception e) {
            log.logThrowable('e', "Failed writing to stream", e);
        }
        return limitExceeded;
    }

    /**
     * Writes specified array of bytes to given {@link ByteArrayOutputStream} if
     * the limit is not exceeded. If it does, this will write as many bytes from
     * the chunk as fit up to the limit.
     * 
     * @param buf
     *            The byte array to write.
     * @param off
     *            Specifies the starting offset to read from buffer.
     * @param len
     *            Specifies the number of bytes to read from buffer.
     * @param limit
     *            The maximum size of the stream.
     * @param os
     *            The output stream.
     * @return true if this chunk caused limit of the output stream to exceed
     *         otherwise false.
     */
    public static boolean writeBytesWithLimit(byte[] buf, int off, int len, int limit, ByteArrayOutputStream os, Logger log) {
        boolean limitExceeded = false;
        try {
            // Example: with limit 10, 7 bytes held and len 5, three bytes are copied and true is
            // returned. If the stream already holds more than the limit, bytesToCopy is negative
            // and nothing is written.
            int bytesToCopy = Math.min(len, limit - os.size());
            if (bytesToCopy > 0) {
                os.write(buf, off, bytesToCopy);
            }
            if (len > bytesToCopy) {
                limitExceeded = true;
            }
        } catch (Exception e) {
            log.logThrowable('e', "Failed writing to stream", e);
        }
        return limitExceeded;
    }

    // Extracts captured bytes from an OutputStream.
    public static byte[] toCapturedBytes(ByteArrayOutputStream os, boolean filterTrailingWhiteSpace) {
    	try {
	    	// A null stream yields an empty array, never null.
	    	if (os == null) {
	    		return new byte[0];
	    	}
	        // toByteArray returns a copy, so the stream keeps its bytes.
	        byte[] originBytes = os.toByteArray();
	    	return stripTrailingWhitespace(originBytes, filterTrailingWhiteSpace);
    	} catch (Exception e) {
    		return new byte[0];
    	}
    }

	public static byte[] stripTrailingWhitespace(byte[] originBytes, boolean filterTrailingWhiteSpace) {
		try {
	        // Drops the last byte if it is whitespace.
	        if (!ByteArrayUtils.isEmpty(originBytes) && filterTrailingWhiteSpace) {
	            // Only the last byte is checked and dropped. Bytes above 0x7F widen to negative
	            // ints and never count as whitespace.
	            if (Character.isWhitespace(originBytes[originBytes.length - 1])) {
	                originBytes = Arrays.copyOf(originBytes, originBytes.length - 1);
	            }
	        }
	
			return originBytes;
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
