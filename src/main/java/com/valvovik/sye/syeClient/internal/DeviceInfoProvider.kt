package com.valvovik.sye.syeClient.internal

import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.device.DeviceInfo
import com.valvovik.sye.syeClient.logging.Logger

/**
 * Provides information about the client device.
 */
internal class DeviceInfoProvider {
    /**
     * Static access that delegates straight to SyeAPI.getDeviceInfo and keeps no state.
     */
    companion object {

        private val log = Logger.create()

        /**
         * Gets the device information.
         */
        @JvmStatic
        fun getDeviceInfo(): DeviceInfo = SyeAPI.getDeviceInfo()

    }
}
