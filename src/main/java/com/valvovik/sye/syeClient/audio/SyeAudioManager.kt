/*
 * Plays the selected audio stream through platform AudioTrack instances, with one decoder and one
 * track per selected stream. A track change builds a MediaFormat with AAC codec data. The main
 * looper then starts a SyeAudioDecoder, after any previous decoder has finished. Frames that no
 * decoder accepts yet wait in inputQueue and are handed to the next decoder that starts. Each
 * decoder delivers its frames to an AudioTrackWriter, which paces them against the clock and
 * writes them into its own AudioTrack. Shared lists are guarded by the manager's monitor, with
 * inputQueue locked inside it, and releaseAll tears everything down.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.generated.AudioFrame as AudioSample
import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.util.LogFlags
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.Queue

@Suppress("DEPRECATION")
class SyeAudioManager(
        private val audioManager: AudioManager,
        private val playerNumber: Int) :
    IAudioTrackListener {
  private val tag = "SyeAudioManager_P$playerNumber"
  /**
   * Most recently started decoder. It is null before the first start, after a failed start and
   * after releaseAll, and null makes the next track change start a decoder at once instead of
   * waiting on finish.
   */
  private var currentDecoder: AudioSink? = null
  /**
   * Decoders not yet released; queueSample offers each frame to these in list order.
   */
  private val decoders = ArrayList<AudioSink>()
  /**
   * Tracks made by AudioTrackWriter; releaseTrack and releaseAll pause, flush and release them and
   * remove them from this list.
   */
  @JvmField val audioTracks = ArrayList<AudioTrack>()
  /**
   * Frames no decoder took. startDecoder moves those with the new decoder's trackId into it and
   * then clears the queue, so buffered frames for other tracks are dropped at that point.
   */
  private val inputQueue: Queue<AudioFrame> = LinkedList()
  /**
   * Read once per track, when createTrack makes it.
   */
  @JvmField var volume = 1.0f
  /**
   * Decoder starts are posted here, so they run on the main thread after applyTrack has returned.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val logger: Logger = Logger.create(tag, LogFlags.Category.Audio)

  /**
   * Frame callback for one decoder; it owns the AudioTrack it writes to and releases that track
   * together with the decoder at end of stream.
   */
  private inner class AudioTrackWriter(
      private val decoder: AudioSink,
      private val syeTrack: ISyeAudioTrack,
      private var format: MediaFormat,
  ) : AudioSink.FrameCallback {
    private val sampleRate = syeTrack.sampleRate
    private val numChannels = syeTrack.numChannels
    private var trackEncoding = AudioFormat.ENCODING_PCM_16BIT
    private var started = false

    private val audioTrack: AudioTrack

    // Output latency in microseconds, read by reflection in createTrack and left at 0 if that
    // fails. It is declared above init, so its initializer runs first and the value set by
    // createTrack is kept.
    private var latencyUs = 0

    init {
      audioTrack =
          createTrack(syeTrack).also { at ->
            audioTracks.add(at)
            trackEncoding =
                when {
                  // `!!` throws for codecs without a mapping, such as AC4 below P. startDecoder
                  // logs this, and the track stays silent.
                  sdkLevel >= Build.VERSION_CODES.P -> SyeAudioTrackWrapper.getEncodingWithAc4(syeTrack)!!
                  sdkLevel >= Build.VERSION_CODES.LOLLIPOP -> SyeAudioTrackWrapper.getEncoding(syeTrack)!!
                  else -> AudioFormat.ENCODING_PCM_16BIT
                }
          }
    }

    // Uses the same encoding choice as init and builds the track with createAudioTrack. A track
    // not in STATE_INITIALIZED is released and the exception reaches startDecoder. play() is
    // called before any data is written.
    private fun createTrack(track: ISyeAudioTrack): AudioTrack {
      val encoding =
          when {
            sdkLevel >= Build.VERSION_CODES.P -> SyeAudioTrackWrapper.getEncodingWithAc4(track)!!
            sdkLevel < Build.VERSION_CODES.LOLLIPOP -> AudioFormat.ENCODING_PCM_16BIT
            else -> SyeAudioTrackWrapper.getEncoding(track)!!
          }
      val at = createAudioTrack(encoding, format)
      if (at.state != AudioTrack.STATE_INITIALIZED) {
        at.release()
        throw RuntimeException("AudioTrack has wrong state: ${at.state}")
      }
      setTrackVolume(at, volume)
      at.play()
      try {
        val method = AudioTrack::class.java.getMethod("getLatency")
        // getLatency reports milliseconds, and times 1000 gives microseconds, the unit of the
        // presentation times compared in onFrame.
        latencyUs = (method.invoke(at) as Int) * 1000
      } catch (e: java.lang.Exception) {
        e.printStackTrace()
        logger.error(tag, "getLatency reflexion exception ${e.message}")
      }
      return at
    }

    override fun onFrame(bytes: ByteArray?, presentationTimeUs: Long) {
      // Null bytes marks the decoder's end of stream, which frees both the decoder and this track.
      if (bytes == null) {
        releaseTrack(decoder, audioTrack)
        return
      }
      // 16-bit PCM uses 2 bytes per sample per channel, so stereo at 48000 Hz gives 2*2*48000/1000
      // = 192 bytes per ms and a 3840-byte buffer lasts 20 ms. Compressed encodings count as 0
      // duration.
      val bytesPerMs = (numChannels * 2 * sampleRate / 1000).toDouble()
      val duration =
          when (trackEncoding) {
            AudioFormat.ENCODING_PCM_16BIT -> {
              bytes.size / bytesPerMs
            }
            else -> 0.0
          }
      // Earliest time, in microseconds, at which this frame could be heard if written now: the
      // clock plus output latency plus the buffer's own length.
      val systemTime = System.nanoTime() / 1000L + latencyUs + (duration * 1000).toInt()
      if (!started) {
        // Frames are dropped until the first one that is not already late; after that, started
        // stays true.
        started = presentationTimeUs >= systemTime
      }
      // Late frames are dropped, and an on-time frame sleeps out the gap first. Example: pts
      // 1,050,000, clock 1,000,000, latency 20,000 and duration 20 ms give systemTime 1,040,000
      // and a 10 ms sleep.
      if (started && presentationTimeUs >= systemTime) {
        Thread.sleep((presentationTimeUs - systemTime) / 1000L)
        // WRITE_BLOCKING needs API 23; lower levels use the three-argument write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                audioTrack.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
            else audioTrack.write(bytes, 0, bytes.size)
        else audioTrack.write(bytes, 0, bytes.size)
      }
    }
  }

  /**
   * Runs on the main looper under the manager's monitor. It takes inputQueue and then the
   * decoder's lock to seed the decoder with buffered frames before any of its threads start, and
   * the last thread hands output to audioTrackWriter.
   */
  @Synchronized
  private fun startDecoder(format: MediaFormat, track: ISyeAudioTrack) {
    try {
      val decoder = SyeAudioDecoder(format, playerNumber, track.trackId)
      synchronized(inputQueue) {
        synchronized(decoder.lock) {
          decoder.encodedPackets.setQueue(
              LinkedList(
                  inputQueue.filter { audioFrame: AudioFrame -> audioFrame.trackId == decoder.trackId }))
        }
      }
      clearInputQueue()
      val audioTrackWriter = AudioTrackWriter(decoder, track, format)
      // Added only once its track is made, so a decoder that failed to start takes no frames.
      decoders.add(decoder)
      currentDecoder = decoder
      decoder.startJobThread("InputBufferThread", decoder.InputFeeder())
      decoder.startJobThread("OutputBufferThread", decoder.OutputDrainer())
      decoder.startJobThread("OutputQueueThread", decoder.FrameDeliverer(audioTrackWriter))
    } catch (e: Exception) {
      currentDecoder = null
      // Runs on the main looper, where a throw would crash the app.
      logger.error(tag, "start audio failed: ${e.message}")
    }
  }

  /**
   * AAC gets its own MIME type. AC3, EC3 and AC4 use the raw type and reach the AudioTrack in
   * compressed form through the encoding it is built with. Any other codec throws SyeException out
   * of onAudioTrackChange.
   */
  private fun applyTrack(track: ISyeAudioTrack) {
    synchronized(this) {
      val mimeType =
          when (track.codecName) {
            AudioCodec.AAC.name -> MediaFormat.MIMETYPE_AUDIO_AAC
            AudioCodec.AC3.name,
            AudioCodec.EC3.name,
            AudioCodec.AC4.name -> MediaFormat.MIMETYPE_AUDIO_RAW
            else -> null
          }
      if (mimeType == null) throw SyeException("Unsupported audio codec: ${track.codecName}")
      val sampleRate = track.sampleRate
      val numChannels = track.numChannels
      val bitRate = track.bitrate

      val format = MediaFormat.createAudioFormat(mimeType, sampleRate, numChannels)
      format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)

      // The AAC LC csd-0 is added to every format, the raw ones included.
      val mediaFormat = addAacCodecData(format, sampleRate, numChannels)

      // When a decoder already exists, the new one starts only after finish reports the old one
      // done.
      val dec = currentDecoder
      when {
        // Never played audio before
        dec == null -> handler.post { startDecoder(mediaFormat, track) }
        // Wait for playback to finish then start up new decoder
        else ->
            dec.finish(
                object : SyeAudioDecoder.AudioTrackFinishedListener {
                  override fun onFinished() {
                    handler.post { startDecoder(mediaFormat, track) }
                  }
                })
      }
    }
  }

  /**
   * Pausing and then flushing drops audio not yet played before the track is released. Nothing
   * happens when decoder is null.
   */
  private fun releaseTrack(decoder: AudioSink?, track: AudioTrack) {
    synchronized(this) {
      decoder?.let { dec ->
        dec.release()
        decoders.remove(dec)
        track.pause()
        track.flush()
        track.release()
        audioTracks.remove(track)
      }
    }
  }

  private fun clearInputQueue() {
    synchronized(inputQueue) { inputQueue.clear() }
  }

  /**
   * Empties every list and the input queue. Resetting currentDecoder lets the next track change
   * start a decoder without waiting.
   */
  fun releaseAll() {
    synchronized(this) {
      decoders.forEach { it.release() }
      decoders.clear()
      currentDecoder = null
      audioTracks.forEach {
        it.pause()
        it.flush()
        it.release()
      }
      audioTracks.clear()
      clearInputQueue()
    }
  }

  /**
   * Throws SyeException for an Undefined codec. Decoders are tried in order, and the first whose
   * queueFrame returns true takes the frame; otherwise the frame waits in inputQueue for the next
   * startDecoder.
   */
  fun queueSample(sample: AudioSample) {
    synchronized(this) {
      if (AudioCodec.fromValue(sample.codec.value) == AudioCodec.Undefined) {
        throw SyeException("audio sample type is not supported")
      }
      val frame = AudioFrame(sample.data, sample.localTimeMicros, sample.trackId)
      if (decoders.any { it.queueFrame(frame) }) return
      synchronized(inputQueue) { inputQueue.offer(frame) }
    }
  }

  override fun onAudioTracks(audioTracks: List<ISyeAudioTrack>) {
    // Do nothing we check on onAudioTrackChange() to decide which track to play
  }

  override fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack) {
    applyTrack(to)
  }

  companion object {
    /**
     * A preview build that reports N_MR1 with a codename starting with 'O' is treated as O.
     */
    private val sdkLevel =
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.CODENAME[0] == 'O')
            Build.VERSION_CODES.O
        else Build.VERSION.SDK_INT
    private val eightChannelMask =
        if (sdkLevel < Build.VERSION_CODES.M)
            AudioFormat.CHANNEL_OUT_7POINT1
        else AudioFormat.CHANNEL_OUT_7POINT1_SURROUND

    @Suppress("DEPRECATION")
    fun createAudioTrack(encoding: Int, format: MediaFormat): AudioTrack {
      // Check limitations of audio track
      val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE).coerceIn(4000, 192000)
      val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      // Channel counts 1 to 8 map to output masks; for example, 6 gives stereo, front centre, the
      // back pair and LFE. Any other count throws.
      val channelMask =
          channelCount.let {
            when (it) {
              1 -> AudioFormat.CHANNEL_OUT_MONO
              2 -> AudioFormat.CHANNEL_OUT_STEREO
              3 ->
                  AudioFormat.CHANNEL_OUT_STEREO or
                      AudioFormat.CHANNEL_OUT_FRONT_CENTER
              4 ->
                  AudioFormat.CHANNEL_OUT_STEREO or
                      AudioFormat.CHANNEL_OUT_BACK_LEFT or
                      AudioFormat.CHANNEL_OUT_BACK_RIGHT
              5 ->
                  AudioFormat.CHANNEL_OUT_STEREO or
                      AudioFormat.CHANNEL_OUT_FRONT_CENTER or
                      AudioFormat.CHANNEL_OUT_BACK_RIGHT or
                      AudioFormat.CHANNEL_OUT_BACK_LEFT
              6 ->
                  AudioFormat.CHANNEL_OUT_STEREO or
                      AudioFormat.CHANNEL_OUT_FRONT_CENTER or
                      AudioFormat.CHANNEL_OUT_BACK_LEFT or
                      AudioFormat.CHANNEL_OUT_BACK_RIGHT or
                      AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
              7 ->
                  AudioFormat.CHANNEL_OUT_STEREO or
                      AudioFormat.CHANNEL_OUT_FRONT_CENTER or
                      AudioFormat.CHANNEL_OUT_BACK_LEFT or
                      AudioFormat.CHANNEL_OUT_BACK_RIGHT or
                      AudioFormat.CHANNEL_OUT_BACK_CENTER or
                      AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
              8 -> eightChannelMask or AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
              else -> throw RuntimeException("$it audio channels in one track not yet implemented.")
            }
          }
      // Channel layout workaround for NVIDIA "foster" devices
      var channelConfig = channelMask
      // On "foster" devices up to API 23, 3 and 5 channels use the 5.1 mask and 7 channels use the
      // 7.1 mask with LFE.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        if (Build.DEVICE.equals("foster") && Build.MANUFACTURER.equals("NVIDIA")) {
          when (channelCount) {
            3 -> channelConfig = AudioFormat.CHANNEL_OUT_5POINT1
            5 -> channelConfig = AudioFormat.CHANNEL_OUT_5POINT1
            7 -> channelConfig = eightChannelMask or AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
          }
        }
      }

      // getMinBufferSize returns a negative error code for unsupported parameters. Otherwise the
      // track gets twice the minimum size.
      val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)

      if (minBufferSize < 0) throw RuntimeException("SampleRate: $sampleRate not supported!")
      val audioTrack =
          AudioTrack(
              AudioManager.STREAM_MUSIC,
              sampleRate,
              channelConfig,
              encoding,
              minBufferSize * 2,
              AudioTrack.MODE_STREAM)
      audioTrack.attachAuxEffect(-1)
      return audioTrack
    }

    /**
     * Builds a 2-byte codec config of 5 bits object type, 4 bits sample-rate index and 4 bits
     * channel configuration. For LC (2), 48000 Hz (index 3) and stereo, byte 0 is (2 shl 3) or (3
     * shr 1) = 0x11 and byte 1 is (1 shl 7) or (2 shl 3) = 0x90.
     */
    private fun addAacCodecData(
        format: MediaFormat,
        sampleRate: Int,
        numChannels: Int,
    ): MediaFormat {
      val audioProfile: Int = MediaCodecInfo.CodecProfileLevel.AACObjectLC
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, audioProfile)
      format.setInteger(MediaFormat.KEY_IS_ADTS, 1)
      val aacChannelConfig =
          when (numChannels) {
            // Eight channels are written as configuration 7, the 7.1 layout.
            8 -> 7
            else -> numChannels
          }
      val sampleRates =
          intArrayOf(
              96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,
              7350)
      // An unknown rate falls back to index 0, which is 96000 in this table.
      var sampleRateIndex =
          sampleRates.indexOfFirst { x -> x == sampleRate }.let {
            when (it) {
              -1 -> 0 // Sample rate not found, used default
              else -> it
            }
          }

      val buf = ByteBuffer.allocate(2)
      buf.put(
          0, (audioProfile shl 3 or (sampleRateIndex shr 1)).toByte())
      buf.put(
          1, (((sampleRateIndex and 0x01) shl 7) or (aacChannelConfig shl 3)).toByte())
      format.setByteBuffer("csd-0", buf)
      return format
    }

    /**
     * Lollipop and later take a single gain; older levels set left and right to the same value.
     */
    fun setTrackVolume(track: AudioTrack, volume: Float) {
      @Suppress("DEPRECATION")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        track.setVolume(volume)
      } else {
        track.setStereoVolume(volume, volume)
      }
    }
  }
}
