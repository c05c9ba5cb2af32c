/*
 * Gathers facts about the device once, at construction. These are a stable id derived from
 * ANDROID_ID, the manufacturer and model with spaces turned into underscores, the OS name and SDK
 * level, a display name and whether a touchscreen is present. Each value is exposed as a plain JVM
 * field.
 */
package com.valvovik.sye.syeClient.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class DeviceInfo(context: Context, label: String?, ) {

    private val tag = "DeviceInfo"

    @JvmField
    val deviceId: String = computeDeviceId(context)

    // Model name without a leading manufacturer prefix
    @JvmField
    val model: String = run {
        // The prefix check is case-sensitive against the capitalized manufacturer. For example,
        // manufacturer "maker" and model "Maker Tab 5" give "Tab 5" once the separating space is
        // dropped, and "Tab_5" after the replace below.
        val manufacturer = capitalize(Build.MANUFACTURER)
        var model = Build.MODEL
        if (model.startsWith(manufacturer) && model.length >= manufacturer.length) {
            model = model.substring(manufacturer.length)
            if (model.startsWith("_") || model.startsWith(" ")) {
                model = model.substring(1)
            }
        }

        capitalize(model).replace(" ", "_")
    }

    @JvmField
    val manufacturer: String = capitalize(Build.MANUFACTURER).replace(" ", "_")

    @JvmField
    val osName: String = "Android"

    @JvmField
    val osVersion: String = Build.VERSION.SDK_INT.toString()

    @JvmField
    val sdkVersion: Int = Build.VERSION.SDK_INT

    /**
     * A given label is used unchanged; otherwise the name joins manufacturer and model, for
     * example "Maker_Tab_5".
     */
    @JvmField
    val name: String = label ?: manufacturer + "_" + model

    @JvmField
    val hasNoTouchscreen = !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    companion object {
        @JvmStatic
        fun create(context: Context, label: String?): DeviceInfo {
            return DeviceInfo(context, label)
        }

        // Name-based UUID derived from the ANDROID_ID setting
        @SuppressLint("HardwareIds")
        private fun computeDeviceId(context: Context): String {
            // nameUUIDFromBytes builds a name-based UUID, so the same ANDROID_ID always yields the
            // same deviceId string.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            try {
                val bytes = androidId.toByteArray(Charset.forName("utf8"))
                return UUID.nameUUIDFromBytes(bytes).toString()
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        private fun capitalize(s: String?): String {
            if (s == null || s.isEmpty()) {
                return ""
            }
            // Only the first character is uppercased, using English rules so the result does not
            // depend on the device locale; the rest keeps its case.
            val first = s.substring(0, 1).uppercase(Locale.ENGLISH)
            val rest = s.substring(1)
            return first + rest
        }

    }

}
