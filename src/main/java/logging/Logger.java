/*
 * Writes to Android's log under one tag per instance. log takes a trailing Throwable from the
 * arguments and passes it to logException. logException formats the message, appends the stack
 * trace and maps the level char to a log priority. Every other log-style method forwards to one of
 * these two. isEnabled and isLoggable only report whether the tag is loggable at DEBUG.
 */
package logging;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's logger: a level char ('d', 'i', 'w', 'e'; 's' is logged as a warning), a message that
 * is formatted only when arguments are given, and an optional throwable.
 */
public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public boolean isLoggable() {
        return isEnabled();
    }

    public void log(char level, String message, Object... args) {
        // The Throwable also stays in args, so the format still sees it as an argument: log('e',
        // "failed %s", ex) prints "failed " plus ex.toString(), then the stack trace.
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logException(level, message, error, args);
    }

    public void logException(char level, String message, Throwable error, Object... args) {
        String text = message;
        // A message is formatted only when there are args and it is not null, so a literal '%' in
        // a message logged without args is never parsed. A format that does not fit its arguments
        // falls back to the raw message instead of throwing.
        if (args.length > 0 && message != null) {
            try {
                text = String.format(message, args);
            } catch (IllegalFormatException e) {
                text = message;
            }
        }
        if (error != null) {
            // The stack trace goes on the lines after the message.
            text = text + '\n' + Log.getStackTraceString(error);
        }
        // String.valueOf prints a null message with no error as "null"; with an error, the
        // concatenation above already gives "null" followed by the trace.
        Log.println(priority(level), tag, String.valueOf(text));
    }

    public void logThrowable(char level, String message, Throwable error, Object... args) {
        logException(level, message, error, args);
    }

    public void logWithThrowable(char level, String message, Throwable error, Object... args) {
        logException(level, message, error, args);
    }

    public void writeThrowable(char level, String message, Throwable error, Object... args) {
        logException(level, message, error, args);
    }

    public void logf(char level, String message, Object... args) {
        log(level, message, args);
    }

    public void logMessage(char level, String message, Object... args) {
        log(level, message, args);
    }

    public void write(char level, String message, Object... args) {
        log(level, message, args);
    }

    /**
     * 'w', 's' and any unknown char all fall through to WARN.
     */
    private static int priority(char level) {
        switch (level) {
            case 'v': return Log.VERBOSE;
            case 'd': return Log.DEBUG;
            case 'i': return Log.INFO;
            case 'e': return Log.ERROR;
            default: return Log.WARN;
        }
    }
}
