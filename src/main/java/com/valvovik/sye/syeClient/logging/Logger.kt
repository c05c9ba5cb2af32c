package com.valvovik.sye.syeClient.logging

import android.util.Log
import com.valvovik.sye.syeClient.util.LogFlags

/**
 * The SDK's logger, writing to android.util.Log. One object serves every caller: create hands
 * out the object itself, and messages without a tag are written under [TAG].
 */
object Logger {
    private const val TAG = "SyeClient"

    @JvmStatic
    fun create(): Logger = Logger

    @JvmStatic
    fun create(tag: String, category: LogFlags.Category): Logger = Logger

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun log(category: LogFlags.Category, tag: String, msg: String) {
        Log.d(tag, "[$category] $msg")
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    inline fun dTrace(msg: () -> String) {
        Log.v("SyeClient", msg())
    }
}
