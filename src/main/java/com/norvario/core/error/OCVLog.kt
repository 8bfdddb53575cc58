/*
 * Forwards to android.util.Log and turns a null message into an empty string.
 */
package com.norvario.core.error

import android.util.Log

object OCVLog {
    @JvmStatic
    fun d(tag: String, message: String?) {
        Log.d(tag, message ?: "")
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        Log.e(tag, message ?: "")
    }
}
