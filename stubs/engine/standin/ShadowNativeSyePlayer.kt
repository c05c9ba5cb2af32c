// Stand-in for a player of the native engine syendk: this Robolectric shadow replaces every external
// fun of NativeSyePlayer and is the player itself. play* GETs <frontend>/channels/<id>, the
// channel's stream description, and plays it: tracks, track changes, languages, caption channels,
// egress times, then each timed entry (samples, captions, messages, timeline updates, key requests)
// at its time on the sync clock. Callbacks are queued and delivered only from poll, on the SDK's
// executor. Everything else is answered from the description and what the SDK has set.
package standin

import android.util.Log
import com.valvovik.sye.syeClient.ISyePlayerSynchronizationCallback
import com.valvovik.sye.syeClient.audio.SyeAudioSettings
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.generated.enums.PlaybackType
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.playback.ErrorCode
import com.valvovik.sye.syeClient.generated.enums.playback.StreamEvent
import com.valvovik.sye.syeClient.internal.DatafulJsonString
import com.valvovik.sye.syeClient.internal.IBazPlayerCallbackWrapper
import com.valvovik.sye.syeClient.internal.IBazPlayerQueryWrapper
import com.valvovik.sye.syeClient.internal.JNISyeDRMKeys
import com.valvovik.sye.syeClient.internal.JNISyeSystem
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Everything the player holds is guarded by its own monitor. Play, stop, fail and teardown bump
 * the generation and clear the stream, so a late HTTP result or a pending entry from an earlier
 * play is ignored. Poll, under the same lock, delivers due entries in their sorted order, then
 * moves the queue out and runs the callbacks only after releasing the lock, logging any
 * RuntimeException; it asks to be polled again within 10 ms at most. Language, audio-setting and
 * bitrate changes choose tracks again only while a description is loaded, and caption selections
 * filter entries as they fall due.
 */
@Implements(className = "com.valvovik.sye.syeClient.internal.NativeSyePlayer", isInAndroidSdk = false)
class ShadowNativeSyePlayer {
    private lateinit var urls: List<String>
    private lateinit var callback: IBazPlayerCallbackWrapper
    private lateinit var query: IBazPlayerQueryWrapper
    private lateinit var config: Map<String, Any>
    private var ref = 0L

    private val queue = ArrayList<() -> Unit>()
    private var state = SyePlayerState.Stopped
    private var channelId = ""
    private var playbackType = PlaybackType.Live
    /** The played position minus the live position, in milliseconds. */
    private var offsetMillis = 0L
    /** Bumped by every play, stop and error, so results and entries of an older play are dropped. */
    private var generation = 0
    private var retries = 0
    private var requestMicros = 0L
    private var responseMicros = 0L

    private var stream: JSONObject? = null
    private var entries = listOf<JSONObject>()
    private var next = 0
    private var t0 = 0L
    private var startUtc = 0L
    private var videoTracks = listOf<JSONObject>()
    private var audioTracks = listOf<JSONObject>()
    private var video: JSONObject? = null
    private var audio: JSONObject? = null
    private var firstFrame = false

    private var language: String? = null
    private var ccType = 0
    private var ccChannel = 0
    private var ccService = 1
    private var audioSettings = SyeAudioSettings(null)
    private var dtvccSettings = SyeDTVCCSettings()
    private var minBitrate = 0
    private var maxBitrate = 0
    private var diagnostics = false
    private var nextDiagnosticsMicros = 0L
    private var influx = true
    private val keys = LinkedHashMap<String, String>()
    private val thumbnails = TreeMap<Long, JSONObject>()
    private val delivered = TreeMap<String, Int>()
    private val warnings = TreeMap<String, Int>()

    @Implementation
    fun create(syeSystem: JNISyeSystem, nativeSyePlayerCallback: IBazPlayerCallbackWrapper,
               nativeBazPlayerQuery: IBazPlayerQueryWrapper, nativeConfigRef: Long): Long {
        urls = ShadowNativeSyeAPI.urls(syeSystem)
        callback = nativeSyePlayerCallback
        query = nativeBazPlayerQuery
        config = ShadowNativeSyeAPI.configs[nativeConfigRef] ?: emptyMap()
        ref = ShadowNativeSyeAPI.newRef()
        return ref
    }

    /** Delivers the queued callbacks and the entries now due; returns the micros until the next. */
    @Implementation
    fun poll(ref: Long): Long {
        val run: List<() -> Unit>
        var wait = 10_000L
        synchronized(this) {
            val now = ShadowNativeSyeAPI.nowMicros()
            while (stream != null && next < entries.size && due(entries[next]) <= now) deliver(entries[next++], now)
            if (diagnostics && now >= nextDiagnosticsMicros) {
                val data = statistics().put("localTimeMicros", now).toString()
                queue.add { callback.onDiagnosticData(data) }
                nextDiagnosticsMicros = now + 1_000_000
            }
            if (stream != null && next < entries.size) wait = min(wait, due(entries[next]) - now)
            if (diagnostics) wait = min(wait, nextDiagnosticsMicros - now)
            run = ArrayList(queue)
            queue.clear()
        }
        for (c in run) {
            try {
                c()
            } catch (e: RuntimeException) {
                Log.e(ShadowNativeSyeAPI.TAG, "player $ref: a callback threw", e)
            }
        }
        return max(wait, 0)
    }

    @Implementation
    fun playFromLive(ref: Long, channelID: String) = play(channelID, PlaybackType.Live, 0)

    @Implementation
    fun playWithOffset(ref: Long, channelID: String, offset: Long) = play(channelID, PlaybackType.Offset, offset)

    @Implementation
    fun playFromUtcTime(ref: Long, channelID: String, utcTimePosMillis: Long) =
        play(channelID, PlaybackType.UtcTime, utcTimePosMillis - System.currentTimeMillis())

    /** Plays the last channel again as it was played: live, or at the same distance from live. */
    @Implementation @Synchronized
    fun playResume(ref: Long) {
        if (channelId.isNotEmpty()) play(channelId, playbackType, offsetMillis)
    }

    @Synchronized
    private fun play(channel: String, type: PlaybackType, offset: Long) {
        generation++
        stream = null
        channelId = channel
        playbackType = type
        offsetMillis = offset
        setState(SyePlayerState.Loading)
        val url = urls.firstOrNull()
        when {
            url == null -> fail(SyePlayerError.NoPitcher, "no frontend in the Sye system")
            offset > 0 -> fail(SyePlayerError.TimeshiftOutOfRange, "position $offset ms ahead of live")
            else -> {
                val gen = generation
                requestMicros = ShadowNativeSyeAPI.nowMicros()
                ShadowNativeSyeAPI.get("$url/channels/$channel") { body, code -> onStream(gen, "$url/channels/$channel", body, code) }
            }
        }
    }

    @Synchronized
    private fun onStream(gen: Int, url: String, body: String, code: Int) {
        if (gen != generation) return
        responseMicros = ShadowNativeSyeAPI.nowMicros()
        when (code) {
            200 -> start(JSONObject(body))
            -1 -> {
                val retryMillis = 1000 shl min(retries++, 4)
                setState(SyePlayerState.Error)
                Log.e(ShadowNativeSyeAPI.TAG, "player $ref: GET $url failed, retry in $retryMillis ms")
                queue.add { callback.onErrorRetry(SyePlayerError.NetworkError.value, "GET $url failed", retryMillis) }
            }
            else -> fail(when (code) {
                400 -> SyePlayerError.BadRequest
                401, 403 -> SyePlayerError.Forbidden
                404 -> SyePlayerError.ChannelNotFound
                in 500..599 -> SyePlayerError.ServerError
                else -> SyePlayerError.UnexpectedStatus
            }, "GET $url: $code")
        }
    }

    private fun start(description: JSONObject) {
        retries = 0
        stream = description
        videoTracks = objects(description.optJSONArray("videoTracks"))
        audioTracks = objects(description.optJSONArray("audioTracks"))
        entries = objects(description.optJSONArray("entries")).sortedBy { it.optLong("at") }
        next = 0
        t0 = responseMicros
        startUtc = System.currentTimeMillis() + offsetMillis
        firstFrame = true
        thumbnails.clear()
        val contact = ((responseMicros - requestMicros) / 1000).toInt()
        val vt = JSONArray(videoTracks).toString()
        val at = JSONArray(audioTracks).toString()
        val languages = languages().toTypedArray()
        val channels = captionIndexes("cea608", "channel")
        val services = captionIndexes("cea708", "service")
        queue.add { callback.onEgressContact(contact) }
        queue.add { callback.onVideoTracks(vt) }
        queue.add { callback.onAudioTracks(at) }
        queue.add { callback.onAvailableAudioLanguages(languages) }
        queue.add { callback.onAvailableClosedCaptionsChannels(channels) }
        queue.add { callback.onAvailableClosedCaptionsServices(services) }
        video = null
        audio = null
        switchVideo(chooseVideo(true))
        switchAudio(chooseAudio())
        val allocated = ((ShadowNativeSyeAPI.nowMicros() - requestMicros) / 1000).toInt()
        queue.add { callback.onEgressAllocated(allocated) }
        if (video == null) setState(SyePlayerState.Playing)
    }

    private fun due(entry: JSONObject) = t0 + entry.optLong("at") * 1000

    private fun delayMicros(): Long {
        val configured = config["presentationDelayMillis"] as Int? ?: 0
        return (if (configured > 0) configured else stream!!.optInt("presentationDelayMillis")) * 1000L
    }

    /** Queues the callback of one due entry; its presentation time is its time plus the delay. */
    private fun deliver(entry: JSONObject, now: Long) {
        val type = entry.optString("type")
        val delay = delayMicros()
        val presentation = due(entry) + delay
        when (type) {
            "video" -> {
                val track = video?.takeIf { it.getLong("trackId") == entry.getLong("trackId") } ?: return
                val json = JSONObject().put("codec", track.getInt("codec")).put("trackId", track.getLong("trackId"))
                    .put("isIDRFrame", entry.optBoolean("isIDRFrame")).put("localTimeMicros", presentation)
                    .put("presentationDelayMicros", delay).put("data", 0).put("vps", 1).put("sps", 2).put("pps", 3)
                    .put("decodeOnly", entry.optBoolean("decodeOnly"))
                    .put("displayImmediately", entry.optBoolean("displayImmediately")).toString()
                val bytes = arrayOf(bytes(entry, "data"), bytes(track, "vps"), bytes(track, "sps"), bytes(track, "pps"))
                queue.add { callback.onVideoSample(json, bytes) }
                if (firstFrame) {
                    firstFrame = false
                    setState(SyePlayerState.Playing)
                    val egress = ((now - responseMicros) / 1000).toInt()
                    val total = ((now - requestMicros) / 1000).toInt()
                    queue.add { callback.onTimeToFirstFrame(egress, total) }
                }
            }
            "audio" -> {
                val track = audio?.takeIf { it.getLong("trackId") == entry.getLong("trackId") } ?: return
                // a sample may carry a codec of its own (the track's otherwise)
                val json = JSONObject().put("codec", entry.optInt("codec", track.getInt("codec"))).put("trackId", track.getLong("trackId"))
                    .put("localTimeMicros", presentation).put("presentationDelayMicros", delay).put("data", 0).toString()
                val bytes = arrayOf(bytes(entry, "data"))
                queue.add { callback.onAudioSample(json, bytes) }
            }
            "message" -> {
                val json = JSONObject().put("messageId", entry.getLong("messageId"))
                    .put("isSynchronized", entry.optBoolean("isSynchronized")).put("isSticky", entry.optBoolean("isSticky"))
                    .put("isCleared", entry.optBoolean("isCleared")).put("localTimeMicros", presentation).put("data", 0).toString()
                val bytes = arrayOf(entry.optString("data").toByteArray(Charsets.UTF_8))
                queue.add { callback.onNotificationMessage(json, bytes) }
            }
            "cea608" -> {
                if (ccType != 0 || entry.optInt("channel") != ccChannel) return
                val json = payload(entry).put("localDisplayTime", presentation).toString()
                queue.add { callback.onCEA608(json) }
            }
            "cea708" -> {
                if (ccType != 1 || entry.optInt("service") != ccService) return
                val json = JSONArray().put(applyDtvcc(payload(entry).put("localDisplayTime", presentation))).toString()
                queue.add { callback.onCEA708(json) }
            }
            "timeline" -> {
                val json = timeline().toString()
                queue.add { callback.onTimelineUpdate(json) }
            }
            "key" -> {
                val kid = entry.getString("kid")
                if (kid in keys) return
                val json = JSONArray().put(JSONObject().put("kid", kid)).toString()
                queue.add { callback.onRequestDecryptionKeys(json) }
            }
            else -> return
        }
        delivered.merge(type, 1, Int::plus)
    }

    /** The entry without the engine's own keys: the JSON object the SDK reads. */
    private fun payload(entry: JSONObject) = JSONObject(entry.toString()).apply {
        remove("at")
        remove("type")
    }

    private fun bytes(o: JSONObject, key: String): ByteArray = Base64.getDecoder().decode(o.optString(key))

    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    private fun timeline(): JSONObject {
        val live = System.currentTimeMillis()
        return JSONObject().put("playbackType", playbackType.value).put("currentPosUtcMillis", live + offsetMillis)
            .put("livePosUtcMillis", live)
    }

    private fun languages() = audioTracks.map { it.getString("language") }.distinct()

    private fun captionIndexes(type: String, key: String) =
        JSONArray(entries.filter { it.optString("type") == type }.map { it.getInt(key) }.distinct().sorted()).toString()

    /** The highest bitrate within the filter (and the preferred initial bitrate on start). */
    private fun chooseVideo(starting: Boolean): JSONObject? {
        val hevc = config["deviceSupportsHEVC"] == true
        val playable = videoTracks.filter { it.getInt("codec") == 1 || (hevc && it.getInt("codec") == 2) }
        val filtered = playable.filter {
            val bitrate = it.getInt("bitrate")
            (minBitrate <= 0 || bitrate >= minBitrate) && (maxBitrate <= 0 || bitrate <= maxBitrate)
        }.ifEmpty { playable }
        val cap = if (starting) config["preferredInitialBitrate"] as Int? ?: 0 else 0
        return filtered.filter { cap <= 0 || it.getInt("bitrate") <= cap }.maxByOrNull { it.getInt("bitrate") }
            ?: filtered.minByOrNull { it.getInt("bitrate") }
    }

    /** A track the audio settings allow, in the selected (else preferred) language if there is one. */
    private fun chooseAudio(): JSONObject? {
        val codecs = audioSettings.supportedCodecs.map { it.value }
        val playable = audioTracks.filter {
            it.getInt("codec") in codecs && (audioSettings.maxChannels <= 0 || it.getInt("numChannels") <= audioSettings.maxChannels)
        }
        val wanted = language ?: audioSettings.preferredLanguage
        val inLanguage = playable.filter { it.getString("language") == wanted }.ifEmpty { playable }
        val cap = audioSettings.preferredBitrate
        return inLanguage.filter { cap <= 0 || it.getInt("bitrate") <= cap }.maxByOrNull { it.getInt("bitrate") }
            ?: inLanguage.minByOrNull { it.getInt("bitrate") }
    }

    private fun switchVideo(track: JSONObject?) {
        if (track == null || track.getLong("trackId") == video?.getLong("trackId")) return
        val from = video?.toString() ?: "null"
        video = track
        queue.add { callback.onVideoTrackChange(from, track.toString()) }
    }

    private fun switchAudio(track: JSONObject?) {
        if (track == null || track.getLong("trackId") == audio?.getLong("trackId")) return
        val from = audio?.toString() ?: "null"
        audio = track
        queue.add { callback.onAudioTrackChange(from, track.toString()) }
    }

    /** Puts the overridden DTVCC settings into a CEA-708 service's windows and pens. */
    private fun applyDtvcc(service: JSONObject): JSONObject {
        val s = dtvccSettings
        for (window in objects(service.optJSONArray("windows"))) {
            if (s.isWindowFillColorOverrided()) window.put("fillColor", s.getWindowFillColor())
            if (s.isWindowOpacityOverrided()) window.put("fillOpacity", s.getWindowOpacity().value)
            val rows = window.optJSONArray("rows") ?: continue
            for (token in (0 until rows.length()).flatMap { objects(rows.getJSONArray(it)) }) {
                if (s.isTextBackgroundColorOverrided()) token.put("bgColor", s.getTextBackgroundColor())
                if (s.isTextBackgroundOpacityOverrided()) token.put("bgOpacity", s.getTextBackgroundOpacity().value)
                if (s.isTextColorOverrided()) token.put("textColor", s.getTextColor())
                if (s.isTextOpacityOverrided()) token.put("textOpacity", s.getTextOpacity().value)
                if (s.isTextEdgeColorOverrided()) token.put("textEdgeColor", s.getTextEdgeColor())
                if (s.isTextEdgeStyleOverrided()) token.put("textEdgeStyle", s.getTextEdgeStyle().value)
                if (s.isFontStyleOverrided()) token.put("fontStyle", s.getFontStyle().value)
            }
        }
        return service
    }

    private fun setState(to: SyePlayerState) {
        if (to == state) return
        val from = state
        state = to
        Log.i(ShadowNativeSyeAPI.TAG, "player $ref: state $from -> $to")
        queue.add { callback.onStateChange(from.value, to.value) }
    }

    /** Ends the play: state Error, then the error. */
    private fun fail(error: SyePlayerError, message: String) {
        generation++
        stream = null
        setState(SyePlayerState.Error)
        Log.e(ShadowNativeSyeAPI.TAG, "player $ref: $error $message")
        queue.add { callback.onError(error.value, message) }
    }

    private fun statistics() = JSONObject().put("state", state.name).put("channelId", channelId)
        .put("playbackType", playbackType.name).put("offsetMillis", offsetMillis)
        .put("videoTrackId", video?.getLong("trackId")).put("audioTrackId", audio?.getLong("trackId"))
        .put("audioLanguage", language).put("delivered", JSONObject(delivered as Map<*, *>))
        .put("warnings", JSONObject(warnings as Map<*, *>)).put("bitrateFilter", JSONArray(listOf(minBitrate, maxBitrate)))
        .put("decryptionKeyIds", JSONArray(keys.keys)).put("cachedThumbnails", thumbnails.size)
        .put("diagnostics", diagnostics).put("influx", influx).put("config", JSONObject(config))
        .put("viewResolutions", query.getViewResolutions()).put("frontends", JSONArray(urls))
        .put("device", JSONObject(ShadowNativeSyeAPI.device as Map<*, *>))

    @Implementation @Synchronized
    fun stop(ref: Long) {
        generation++
        stream = null
        setState(SyePlayerState.Stopped)
        queue.add { callback.onStopInternal() }
    }

    @Implementation @Synchronized
    fun teardown(ref: Long) {
        generation++
        stream = null
        queue.clear()
        Log.i(ShadowNativeSyeAPI.TAG, "player $ref: torn down")
    }

    /** An error the SDK met in playing (ErrorCode) ends the play with the SyePlayerError of that name. */
    @Implementation @Synchronized
    fun reportError(nativeRef: Long, errorValue: Int, message: String?) {
        val code = ErrorCode.entries.firstOrNull { it.code == errorValue }
        fail(code?.let { SyePlayerError.valueOf(it.name) } ?: SyePlayerError.Exception, message ?: "")
    }

    @Implementation @Synchronized
    fun reportWarning(nativeRef: Long, errorValue: Int, message: String?) {
        val event = StreamEvent.entries.firstOrNull { it.code == errorValue }?.name ?: "$errorValue"
        warnings.merge(event, 1, Int::plus)
    }

    @Implementation @Synchronized
    fun getPlayerState(nativeRef: Long): Int = state.value

    @Implementation @Synchronized
    fun getCurrentChannelId(nativeRef: Long): String = channelId

    @Implementation @Synchronized
    fun getVideoTracks(ref: Long): String = JSONArray(videoTracks).toString()

    @Implementation @Synchronized
    fun getCurrentVideoTrack(ref: Long): String = video?.toString() ?: "null"

    @Implementation @Synchronized
    fun getAudioTracks(nativeRef: Long): String? = JSONArray(audioTracks).toString()

    @Implementation @Synchronized
    fun getCurrentAudioTrack(nativeRef: Long): String = audio?.toString() ?: "null"

    @Implementation @Synchronized
    fun getAvailableAudioLanguages(nativeRef: Long): String? = JSONArray(languages()).toString()

    @Implementation @Synchronized
    fun getSelectedAudioLanguage(nativeRef: Long): String? = language ?: audio?.getString("language")

    @Implementation @Synchronized
    fun selectAudioLanguage(ref: Long, language: String) {
        this.language = language
        if (stream != null) switchAudio(chooseAudio())
    }

    @Implementation @Synchronized
    fun getAudioSettings(nativeRef: Long): SyeAudioSettings =
        SyeAudioSettings(audioSettings.toJson()).also { it.trackId = audioSettings.trackId }

    @Implementation @Synchronized
    fun setAudioSettings(nativeRef: Long, settings: SyeAudioSettings) {
        audioSettings = SyeAudioSettings(settings.toJson()).also { it.trackId = settings.trackId }
        if (stream != null) switchAudio(chooseAudio())
    }

    @Implementation @Synchronized
    fun setPreferredBitrateFiltering(ref: Long, minBitrate: Int, maxBitrate: Int) {
        this.minBitrate = minBitrate
        this.maxBitrate = maxBitrate
        if (stream != null) switchVideo(chooseVideo(false))
    }

    @Implementation @Synchronized
    fun getAvailableClosedCaptionsChannels(nativeRef: Long): String? = captionIndexes("cea608", "channel")

    @Implementation @Synchronized
    fun getAvailableClosedCaptionsServices(nativeRef: Long): String? = captionIndexes("cea708", "service")

    @Implementation @Synchronized
    fun getSelectedClosedCaptionsType(nativeRef: Long): Int = ccType

    @Implementation @Synchronized
    fun getSelectedClosedCaptionsChannel(nativeRef: Long): Int = ccChannel

    @Implementation @Synchronized
    fun getSelectedClosedCaptionsService(nativeRef: Long): Int = ccService

    @Implementation @Synchronized
    fun selectClosedCaptionsType(nativeRef: Long, value: Int) {
        ccType = value
    }

    @Implementation @Synchronized
    fun selectClosedCaptionsChannel(nativeRef: Long, value: Int) {
        ccChannel = value
    }

    @Implementation @Synchronized
    fun selectClosedCaptionsService(nativeRef: Long, value: Int) {
        ccService = value
    }

    @Implementation @Synchronized
    fun setDTVCCSettings(nativeRef: Long, settings: SyeDTVCCSettings) {
        dtvccSettings = SyeDTVCCSettings(settings)
    }

    @Implementation @Synchronized
    fun getDTVCCSettings(nativeRef: Long): SyeDTVCCSettings = SyeDTVCCSettings(dtvccSettings)

    /** The stream's thumbnails whose server time has come, each at the play's start UTC + its at. */
    private fun thumbnailsUntilLive() = entries.filter { it.optString("type") == "thumbnail" }
        .associateBy { startUtc + it.optLong("at") }.filterKeys { it <= System.currentTimeMillis() }

    @Implementation @Synchronized
    fun cacheThumbnailsFromLive(ref: Long, duration: Int) {
        val live = System.currentTimeMillis()
        thumbnails.putAll(thumbnailsUntilLive().filterKeys { it >= live - duration })
    }

    @Implementation @Synchronized
    fun cacheThumbnailsForInterval(ref: Long, startUtc: Long, endUtc: Long) {
        thumbnails.putAll(thumbnailsUntilLive().filterKeys { it in startUtc..endUtc })
    }

    /** The cached thumbnail closest to, after (Forward) or before (Backward) the time, within tolerance. */
    @Implementation @Synchronized
    fun getThumbnail(nativeRef: Long, utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: Int): DatafulJsonString {
        val near = thumbnails.subMap(utcTimeMillis - toleranceMillis, true, utcTimeMillis + toleranceMillis, true)
        val found = when (searchPredicate) {
            1 -> near.ceilingEntry(utcTimeMillis)
            2 -> near.floorEntry(utcTimeMillis)
            else -> near.entries.minByOrNull { abs(it.key - utcTimeMillis) }
        } ?: return DatafulJsonString("null", arrayOf())
        val image = found.value
        val mimeType = image.optString("mimeType")
        val codec = image.optInt("codec", when (mimeType) { "image/jpeg" -> 1; "image/png" -> 2; else -> 0 })
        val json = JSONObject().put("codec", codec).put("serverUtcTimeMillis", found.key).put("mimeType", mimeType)
            .put("width", image.getInt("width")).put("height", image.getInt("height")).put("data", 0)
        return DatafulJsonString(json.toString(), arrayOf(bytes(image, "data")))
    }

    @Implementation @Synchronized
    fun addDecryptionKeys(nativeRef: Long, keys: JNISyeDRMKeys) {
        fun strings(name: String) = JNISyeDRMKeys::class.java.getDeclaredField(name).apply { isAccessible = true }.get(keys) as Array<*>
        strings("identifiers").zip(strings("keys")).forEach { (id, key) -> this.keys[id as String] = key as String }
    }

    @Implementation @Synchronized
    fun getStatistics(nativeRef: Long): String? = statistics().toString()

    @Implementation @Synchronized
    fun isDiagnosticReportingStarted(ref: Long): Boolean = diagnostics

    @Implementation @Synchronized
    fun startDiagnosticReporting(ref: Long) {
        diagnostics = true
        nextDiagnosticsMicros = ShadowNativeSyeAPI.nowMicros()
    }

    @Implementation @Synchronized
    fun stopDiagnosticReporting(ref: Long) {
        diagnostics = false
    }

    @Implementation @Synchronized
    fun stopInfluxReporting(ref: Long) {
        influx = false
    }

    /** The offset of the played position from live, in milliseconds (0 when live). */
    @Implementation @Synchronized
    fun synchronize(nativeRef: Long, callback: ISyePlayerSynchronizationCallback) {
        val offset = offsetMillis
        queue.add { callback.onOffset(offset) }
    }

    @Implementation @Synchronized
    fun updateSyeSystem(ref: Long, syeSystem: JNISyeSystem) {
        urls = ShadowNativeSyeAPI.urls(syeSystem)
    }
}
