// Stand-in for the native side of the engine syendk's HTTP requests: this Robolectric shadow
// replaces NativeHttpResultHandler.onResult and hands each result of the SDK's HttpTransport to the
// engine request whose callback pointer it carries.
package standin

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.valvovik.sye.syeClient.internal.NativeHttpResultHandler", isInAndroidSdk = false)
class ShadowNativeHttpResultHandler {
    @Implementation
    fun onResult(callbackPointer: Long, responseBody: String, responseCode: Int) =
        ShadowNativeSyeAPI.onResult(callbackPointer, responseBody, responseCode)
}
