// Stand-in for the native player engine syendk (libsyendk.so), which cannot run here. This
// Robolectric shadow replaces the external funs of NativeSyeAPI and keeps what the engine holds for
// the whole process: the device it was initialised with, the SDK's HTTP transport factory, the
// requests waiting for their result, and the player configs (ShadowNativeSyePlayerConfig).
package standin

import android.util.Log
import com.valvovik.sye.syeClient.generated.enums.SyeFetchChannelsError
import com.valvovik.sye.syeClient.internal.IFetchChannelsRequestWrapper
import com.valvovik.sye.syeClient.internal.IHTTPTransportFactoryWrapper
import com.valvovik.sye.syeClient.internal.JNISyeSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Implements(className = "com.valvovik.sye.syeClient.internal.NativeSyeAPI", isInAndroidSdk = false)
class ShadowNativeSyeAPI {
    companion object {
        const val TAG = "syendk"

        /** The version of the stream description (channels/<id>) this engine reads. */
        private const val PROTOCOL_VERSION = 1
        private const val GIT_VERSION = "syendk-standin"

        val device = ConcurrentHashMap<String, String>()
        val configs = ConcurrentHashMap<Long, MutableMap<String, Any>>()
        @Volatile
        private var transports: IHTTPTransportFactoryWrapper? = null
        private val nextRef = AtomicLong(1)
        /** The requests waiting for their result, by the callback pointer handed to the transport. */
        val requests = ConcurrentHashMap<Long, (String, Int) -> Unit>()

        /** The sync clock that sample, caption and message times use. */
        fun nowMicros() = System.nanoTime() / 1000

        fun newRef() = nextRef.getAndIncrement()

        /** GETs [url] through the SDK's transport; the result comes back through [onResult]. */
        fun get(url: String, onResult: (String, Int) -> Unit) {
            val pointer = newRef()
            requests[pointer] = onResult
            Log.i(TAG, "GET $url")
            transports!!.createHttpTransport().doGET(url, pointer)
        }

        /** Routes a transport result to the request that [pointer] was handed out for. */
        fun onResult(pointer: Long, body: String, code: Int) {
            requests.remove(pointer)?.invoke(body, code)
        }

        /** The frontends' base URLs, in the order the system lists them. */
        fun urls(system: JNISyeSystem): List<String> {
            val field = JNISyeSystem::class.java.getDeclaredField("urls").apply { isAccessible = true }
            return (field.get(system) as Array<*>).map { (it as String).trimEnd('/') }
        }

        @JvmStatic
        @Implementation
        fun initialize(deviceId: String, osName: String, osVersion: String, sdkVersion: String, model: String,
                       manufacturer: String, transportFactory: IHTTPTransportFactoryWrapper, buildTag: String) {
            device.putAll(mapOf("deviceId" to deviceId, "osName" to osName, "osVersion" to osVersion,
                "sdkVersion" to sdkVersion, "model" to model, "manufacturer" to manufacturer, "buildTag" to buildTag))
            transports = transportFactory
        }

        @JvmStatic
        @Implementation
        fun setDeviceLabel(label: String) {
            device["label"] = label
        }

        @JvmStatic
        @Implementation
        fun getLocalTimeMicros(): Long = nowMicros()

        @JvmStatic
        @Implementation
        fun loadGitVersion(): String = GIT_VERSION

        @JvmStatic
        @Implementation
        fun loadBuildTag(): String = device["buildTag"] ?: ""

        @JvmStatic
        @Implementation
        fun loadProtocolVersion(): Int = PROTOCOL_VERSION

        /** GET <frontend>/channels: the body as it came, or the error that fits the status. */
        @JvmStatic
        @Implementation
        fun fetchChannels(syeSystem: JNISyeSystem, callback: IFetchChannelsRequestWrapper) {
            val url = urls(syeSystem).firstOrNull()
                ?: return callback.onError(SyeFetchChannelsError.NoPitcher.value, "no frontend in the Sye system")
            get("$url/channels") { body, code ->
                if (code == 200) {
                    callback.onAvailableChannels(body)
                } else {
                    val error = when (code) {
                        -1 -> SyeFetchChannelsError.NetworkError
                        400 -> SyeFetchChannelsError.BadRequest
                        401, 403 -> SyeFetchChannelsError.Forbidden
                        in 500..599 -> SyeFetchChannelsError.ServerError
                        else -> SyeFetchChannelsError.UnexpectedStatus
                    }
                    callback.onError(error.value, "GET $url/channels: $code")
                }
            }
        }
    }
}
