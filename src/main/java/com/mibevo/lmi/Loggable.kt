/*
 * Gives implementers a log tag; Tag prefixes the supplied tag with "Vc".
 */
package com.mibevo.lmi

interface Loggable {
    val logTag: String

    open class Tag(logTag: String) : Loggable {
        override val logTag = "Vc" + logTag
    }
}
