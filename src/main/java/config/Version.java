package config;

/**
 * A dotted version number ("1.6.2"), compared part by part; a missing part counts as 0.
 */
public class Version implements Comparable<Version> {

    public final int[] parts;

    /** Throws NullPointerException for null and NumberFormatException for a part that is no number. */
    public Version(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
