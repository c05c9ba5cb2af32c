/*
 * Copies the fields of a generated AudioTrack description into an ISyeAudioTrack and maps a
 * track's codec name to the platform encoding that its AudioTrack is created with.
 */
package com.valvovik.sye.syeClient.audio

import android.annotation.TargetApi
import android.media.AudioFormat
import android.os.Build
import com.valvovik.sye.syeClient.generated.AudioTrack
import com.valvovik.sye.syeClient.generated.enums.AudioCodec

internal class SyeAudioTrackWrapper(audioTrack: AudioTrack) : ISyeAudioTrack {

  override val bitrate = audioTrack.bitrate
  override val sampleRate = audioTrack.sampleRate
  override val numChannels = audioTrack.numChannels
  override val trackId = audioTrack.trackId
  override val tsStreamType = audioTrack.tsStreamType
  override val language = audioTrack.language

  private val codec = audioTrack.codec
  /**
   * Enum name of the codec; callers match it against AudioCodec names.
   */
  override val codecName
    get() = codec.name

  override val mimeType = audioTrack.mimeType

  companion object TrackFactory {
    @JvmStatic
    fun create(audioTrack: AudioTrack?): ISyeAudioTrack? {
      return audioTrack?.let { SyeAudioTrackWrapper(it) }
    }

    @JvmStatic
    fun createTracks(audioTrackList: List<AudioTrack>): MutableList<ISyeAudioTrack> {
      // create returns null only for null input, so each list element yields one wrapper.
      return audioTrackList.mapNotNull { create(it) }.toMutableList()
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun getEncoding(track: ISyeAudioTrack): Int? {
      return when (track.codecName) {
        AudioCodec.AAC.name -> AudioFormat.ENCODING_PCM_16BIT
        AudioCodec.AC3.name -> AudioFormat.ENCODING_AC3
        AudioCodec.EC3.name -> AudioFormat.ENCODING_E_AC3
        else -> null
      }
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.P)
    fun getEncodingWithAc4(track: ISyeAudioTrack): Int? {
      return when (track.codecName) {
        AudioCodec.AAC.name -> AudioFormat.ENCODING_PCM_16BIT
        AudioCodec.AC3.name -> AudioFormat.ENCODING_AC3
        AudioCodec.EC3.name -> AudioFormat.ENCODING_E_AC3
        AudioCodec.AC4.name -> AudioFormat.ENCODING_AC4
        else -> null
      }
    }
  }
}
