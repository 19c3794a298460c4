/*
 * Asks an Android Paint whether its typeface can render the given string.
 */
package app.telemetry2;

import android.graphics.Paint;

public final class GlyphUtils {

    public static boolean hasGlyph(Paint textPaint, String span) {
       return  textPaint.hasGlyph(span);
    }
}
