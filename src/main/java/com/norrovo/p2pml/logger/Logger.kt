package com.norrovo.p2pml.logger

import android.util.Log

/** The library's log lines, under its own tags. */
object Logger {
    fun d(tag: String, message: String) { Log.d(tag, message) }

    fun w(tag: String, message: String) { Log.w(tag, message) }
}
