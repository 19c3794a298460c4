package app.snapshot;

import android.util.Pair;

import app.capture.PayloadData;

import logging.Logger;
import logging.LoggerFactory;
import app.parser.ByteParser;
import app.parser.ByteTrie;
import app.parser.IncompleteInputException;
import app.parser.ParserListener;
import app.parser.UnsupportedPayloadException;
import app.telemetry2.ByteArrayUtils;
import app.telemetry2.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Overwrites with ASCII '0' the byte ranges of the values of fields whose name contains any
 * pattern. It changes the payload array in place and returns the same object.
 */
public class PayloadMasker {

    public static final Logger logger = LoggerFactory.getLogger(PayloadMasker.class);

    /**
     * Shared across calls and cleared at the start of each, so calls on one instance must not
     * overlap.
     */
    public final ArrayList<Integer> matchIndexes = new ArrayList<>();

    public PayloadMasker() {
    }

    public PayloadData maskPayload(PayloadData rawData, Collection<byte[]> patterns) {
        try {
            matchIndexes.clear();
            // Empty patterns, null data or a null payload are returned unchanged.
            if(CollectionUtils.isEmpty(patterns) || rawData == null || rawData.getPayload() == null) {
                return rawData;
            }
            ArrayList<Pair<Integer, Integer>> ranges = new ArrayList<>();
            ByteTrie trie = new ByteTrie();
            try {
                trie.parse(rawData.getPayload(), 0, new ParserListener() {
                    @Override
                    public void onValue(ByteParser.ParseEvent e, byte[] buffer, int keyStart, int keyLength, int valueStart, int valueLength) {
                        // process key and value
                        if(checkMatch(keyStart, rawData, keyLength, patterns)) {
                            ranges.add(new Pair<>(valueStart, valueStart + valueLength));
                            // Removes by value, not by position, because the argument is an
                            // Integer object. Starts left in the list are matches whose value
                            // never completed.
                            matchIndexes.remove(Integer.valueOf(keyStart));
                        }
                    }

                    @Override
                    public void onElement(ByteParser.ParseEvent e, byte[] buffer, int valueStart, int valueLength, int index) {
                    }

                    @Override
                    public void onKey(byte[] buffer, int keyStart, int keyLength) {
                        if(checkMatch(keyStart, rawData, keyLength, patterns)) {
                            matchIndexes.add(keyStart);
                        }
                    }
                });
            } catch (IncompleteInputException de) {
                // if value is not complete yet we expect the rest mask to be at our list of matchIndexes e.g. we didnot add mask yet -> add remaining bytes of the payload
                if(!matchIndexes.isEmpty()) {
                    // On truncated input, the first pending match is used: everything after the
                    // next ':' up to the end is masked. For example, with length 50 and ':' at 40,
                    // bytes 41 to 49 are masked.
                    int keyStart = matchIndexes.get(0); // see if ':' found after index
                    if(keyStart != -1) {
                        int colonIndex = ByteArrayUtils.indexOfRange(rawData.getPayload(), ":".getBytes(), keyStart, rawData.getPayload().length);
                        if(colonIndex != -1) {
                            if(rawData.getPayload().length > colonIndex + 1) {
                                ranges.add(new Pair<>(colonIndex + 1, rawData.getPayload().length));
                            }
                        }
                    }
                }
            }

            if(!ranges.isEmpty()) {
                for (Pair<Integer, Integer> range : ranges) {
                    // The end is exclusive. Ranges are applied only after parsing ends, so an
                    // exception thrown in parsing leaves the bytes as they were.
                    Arrays.fill(rawData.getPayload(), range.first, range.second, (byte) '0');
                }
            }
        } catch (UnsupportedPayloadException oe) {
            logger.logException('e', "Error, cannot apply masking on String response body! ", oe);
        }catch (Exception e) {
            logger.logException('e', "Error while attempting to apply mask on payload fields values ", e);
            byte[] msg = String.format("Error while attempting to apply mask on payload fields values %s", e.getMessage()).getBytes();
            return new PayloadData(rawData.getHeaders(), msg, rawData.getContentLength(), rawData.isTruncated(), -1);
        }
        return rawData;
    }

    /**
     * True on the first pattern found between start and start + length; the remaining patterns
     * are not searched.
     */
    public final boolean checkMatch(int start, PayloadData rawData, int length, Collection<byte[]> patterns) {
        for(byte[] p : patterns) {
            if(ByteArrayUtils.indexOfRange(rawData.getPayload(), p, start, start + length) != -1) {
                return true;
            }
        }
        return false;
    }
}
