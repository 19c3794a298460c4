package com.mibevo.lmi

import android.util.Log

/**
 * Severity of a line written by [printLogMessage], with its android.util.Log priority.
 */
enum class LogLevel(val priority: Int) {
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warning(Log.WARN),
    Error(Log.ERROR),
}

/**
 * Writes one log line. The message already starts with its "Vc<Tag>: " prefix from [Loggable.logTag].
 */
fun printLogMessage(level: LogLevel, message: String) {
    Log.println(level.priority, "Lmi", message)
}
