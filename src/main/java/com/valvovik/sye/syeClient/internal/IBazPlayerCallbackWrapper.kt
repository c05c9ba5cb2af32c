/*
 * Declares the callbacks through which a player reports its activity. These cover errors, retries
 * and stop; state changes; audio, video and caption track lists and changes; CEA-608/708 data;
 * timeline updates; and samples and notifications with byte arrays attached. They also include
 * decryption key requests and startup timings. NativeSyePlayer passes an implementation to its
 * native create call.
 */
package com.valvovik.sye.syeClient.internal

interface IBazPlayerCallbackWrapper {
    fun onError(errorCode: Int, message: String)
    fun onErrorRetry(errorCode: Int, message: String, retryAfterMillis: Int)
    fun onStopInternal()

    fun onStateChange(fromStateCode: Int, toStateCode: Int)

    fun onAvailableAudioLanguages(audioLanguages: Array<String>)

    fun onAudioTracks(jsonString: String)

    fun onAudioTrackChange(fromJsonString: String, toJsonString: String)

    fun onAvailableClosedCaptionsChannels(jsonArray: String)
    fun onAvailableClosedCaptionsServices(jsonArray: String)

    fun onDiagnosticData(data : String)

    fun onCEA608(jsonString: String)

    fun onCEA708(jsonString: String)

    fun onTimelineUpdate(jsonString: String)

    fun onAudioSample(jsonString: String, byteArrays: Array<ByteArray>)

    fun onVideoSample(jsonString: String, byteArrays: Array<ByteArray>)

    fun onNotificationMessage(jsonString: String, byteArrays: Array<ByteArray>)

    fun onVideoTracks(jsonString: String)

    fun onVideoTrackChange(fromJsonString: String, toJsonString: String)

    fun onRequestDecryptionKeys(jsonArray: String)

    fun onEgressContact(timeToResponseMillis: Int)

    fun onEgressAllocated(allocationTimeMillis: Int)

    fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int)
}
