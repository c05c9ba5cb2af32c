/*
 * Flattens a SyeSystem's frontends into parallel URL and credential arrays, where index i in each
 * comes from frontend i. NativeSyeAPI.fetchChannels and NativeSyePlayer's create and
 * updateSyeSystem take this form.
 */
package com.valvovik.sye.syeClient.internal

import com.valvovik.sye.syeClient.SyeSystem

class JNISyeSystem(syeSystem: SyeSystem) {
    private val length: Int
    private val urls: Array<String?>
    private val credentials: Array<String?>

    init {
        val syeFrontends = syeSystem.syeFrontends

        length = syeFrontends.size

        urls = arrayOfNulls(length)
        for (i in 0 until length) {
            urls[i] = syeFrontends[i].baseUrl
        }

        credentials = arrayOfNulls(length)
        for (i in 0 until length) {
            credentials[i] = syeFrontends[i].credentials
        }
    }
}
