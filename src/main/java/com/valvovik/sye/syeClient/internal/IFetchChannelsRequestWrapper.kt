/*
 * Receives the channel list or an error from NativeSyeAPI.fetchChannels.
 */
package com.valvovik.sye.syeClient.internal

interface IFetchChannelsRequestWrapper {
    fun onAvailableChannels(jsonArrayOfChannels: String)
    fun onError(errorCode: Int, message: String)
}
