package app.telemetry;

import java.util.Arrays;

/**
 * One body-masking action of a "rawCapture" masking rule: the action type (1 = dropPayload,
 * 2 = maskField, 0 = unknown) and the pattern bytes it targets. Ordered by type, then pattern, so
 * that a rule's actions form a set without duplicates.
 */
public class IdentifierKey implements Comparable<IdentifierKey> {

    public final int type;
    public final byte[] target;

    public IdentifierKey(int actionType, byte[] pattern) {
        this.type = actionType;
        this.target = pattern;
    }

    public int getType() {
        return type;
    }

    public byte[] getTarget() {
        return target;
    }

    @Override
    public int compareTo(IdentifierKey other) {
        int byType = Integer.compare(type, other.type);
        return byType != 0 ? byType : Arrays.compare(target, other.target);
    }
}
