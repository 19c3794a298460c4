/*
 * Presents count copies of one character as a CharSequence, answering length and charAt from its
 * two fields and building a String only in toString.
 */
package app.telemetry2;

/**
 * A run of one character ("*****") as a CharSequence, without building the string first.
 */
public class RepeatedChar implements CharSequence {

    public final int count;
    public final char c;

    public RepeatedChar(int count, char c) {
        this.count = count;
        this.c = c;
    }

    @Override
    public int length() {
        return count;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + " of " + count);
        }
        return c;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // The slice is another run, of length end - start: for a run of 5, subSequence(1, 3) has
        // length 2.
        return new RepeatedChar(end - start, c);
    }

    @Override
    public String toString() {
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }
}
