package app.telemetry2;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text for crash reports.
 */
public class StackTraceFormatter {

    /** The throwable's full trace, causes included, as printStackTrace writes it. */
    public static String throwableToString(Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** One "at" line per frame; empty for null. */
    public static String stackTraceToString(StackTraceElement[] frames) {
        StringBuilder out = new StringBuilder();
        if (frames != null) {
            for (StackTraceElement frame : frames) {
                out.append("\tat ").append(frame).append('\n');
            }
        }
        return out.toString();
    }
}
