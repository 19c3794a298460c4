/*
 * Shares one AudioCentral among callers tracked by tokens. The first obtain creates it from the
 * application context, and release frees it once the last token is removed.
 */
package com.mibevo.lmi.audio

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object AudioCentralManager {

    private var central: AudioCentral? = null
    private val tokens = ArrayList<Any>()

    fun obtain(context: Context, token: Any): AudioCentral {
        synchronized(tokens) {
            tokens.add(token)
            if (central == null) {
                central = AudioCentral(context.applicationContext)
            }
            return central!!
        }
    }

    fun release(token: Any) {
        synchronized(tokens) {
            // Each obtain adds the token again, so duplicates need one release each; an unknown
            // token changes nothing.
            if (tokens.remove(token) && tokens.isEmpty()) {
                central?.release()
                central = null
            }
        }
    }
}
