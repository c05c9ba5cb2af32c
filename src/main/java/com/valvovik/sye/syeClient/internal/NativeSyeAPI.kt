/*
 * Static entry points into the native library. They cover setup with device details and an HTTP
 * transport factory, the device label, the local clock in microseconds, and version and build
 * strings. They also cover the protocol version and channel fetching, whose result arrives through
 * an IFetchChannelsRequestWrapper.
 */
package com.valvovik.sye.syeClient.internal

internal class NativeSyeAPI {
    companion object {

        @JvmStatic
        external fun initialize(deviceId: String, osName: String, osVersion: String, sdkVersion: String, model: String, manufacturer: String, transportFactory: IHTTPTransportFactoryWrapper, buildTag: String)
        @JvmStatic
        external fun setDeviceLabel(label: String)
        @JvmStatic
        external fun getLocalTimeMicros(): Long

        @JvmStatic
        external fun loadGitVersion(): String

        @JvmStatic
        external fun loadBuildTag(): String


        @JvmStatic
        external fun fetchChannels(syeSystem: JNISyeSystem, callback: IFetchChannelsRequestWrapper)

        @JvmStatic
        external fun loadProtocolVersion(): Int
    }
}
