/*
 * Holds process-wide SDK state in a companion object and exposes static entry points for creating
 * players, fetching channels and reading version or device details. setup must run first: it loads
 * the native library, builds device info, installs a default cookie handler, computes caption
 * glyph widths, initializes the native layer and registers activity lifecycle callbacks. Every
 * player created is recorded against its Activity, so the lifecycle callbacks can pause, resume or
 * tear down that activity's players. Most accessors call assertInitialized and throw SyeException
 * until setup has finished.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import androidx.annotation.Keep
import com.valvovik.sye.syeClient.channels.ChannelInfo
import com.valvovik.sye.syeClient.channels.IFetchChannelsRequest
import com.valvovik.sye.syeClient.channels.ISyeChannel
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaptionManager
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.FontTypefaces
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.device.DeviceInfo
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.generated.Channel
import com.valvovik.sye.syeClient.generated.enums.SyeFetchChannelsError
import com.valvovik.sye.syeClient.internal.HttpTransport
import com.valvovik.sye.syeClient.internal.IFetchChannelsRequestWrapper
import com.valvovik.sye.syeClient.internal.IHTTPTransportFactoryWrapper
import com.valvovik.sye.syeClient.internal.IHTTPTransportWrapper
import com.valvovik.sye.syeClient.internal.JNISyeSystem
import com.valvovik.sye.syeClient.internal.NativeSyeAPI
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Collections
import java.util.WeakHashMap

/**
 * Entry point of the SYE SDK
 */
class SyeAPI {

    /**
     * Keeps the companion and its static members from being removed or renamed by code shrinking.
     */
    @Keep
    companion object {
        private const val tag = "SyeAPI"
        private val logger = Logger.create()

        /**
         * Assigned once in setup and handed to every player that createPlayer builds.
         */
        private lateinit var audioManager: AudioManager

        /**
         * Reads "undefined" until setup assigns the real value; getSDKVersion never exposes that
         * placeholder, because it asserts initialization first.
         */
        private var sdkVersion = "undefined"
        /**
         * Set only as the last step of setup, so an exception anywhere earlier in setup leaves it
         * false and a later setup call runs the whole sequence again.
         */
        private var initialized = false

        /**
         * Device name computed with no custom label; setDeviceLabel falls back to it when given
         * null after initialization.
         */
        private lateinit var defaultLabel: String
        /**
         * Holds a label set before setup so that setup can build deviceInfo with it; it is not
         * updated once the SDK is initialized.
         */
        private var deviceLabel: String? = null
        private lateinit var deviceInfo: DeviceInfo

        /**
         * Tracks which players belong to which Activity, so lifecycle callbacks can act on exactly
         * those players.
         */
        private interface PlayerAssociation {
            fun getPlayers(activity: Activity): Collection<ISyePlayer>
            fun addPlayer(activity: Activity, player: ISyePlayer)
            fun removePlayer(activity: Activity, player: ISyePlayer)
        }

        private class WeakPlayerAssociation : PlayerAssociation {
            /**
             * WeakHashMap keys drop out once an Activity is garbage collected, taking its player
             * set with them.
             */
            private val playersByActivity = WeakHashMap<Activity, MutableCollection<ISyePlayer>>()
            
            /**
             * Returns a copied, unmodifiable snapshot, so callers can iterate while teardown
             * listeners remove players from the live set. An unknown activity yields an empty
             * list.
             */
            @Synchronized
            override fun getPlayers(activity: Activity): Collection<ISyePlayer> {
                return playersByActivity[activity]?.let { players ->
                    Collections.unmodifiableCollection(ArrayList(players))
                } ?: emptyList()
            }

            @Synchronized
            override fun addPlayer(activity: Activity, player: ISyePlayer) {
                // Creates the per-activity HashSet lazily; adding the same player twice leaves a
                // single entry.
                var players = playersByActivity[activity]
                if (players == null) {
                    players = HashSet()
                    playersByActivity[activity] = players
                }
                players.add(player)
            }

                @Synchronized
            override fun removePlayer(activity: Activity, player: ISyePlayer) {
                // No-op when the activity has no entry or the player is not in its set.
                playersByActivity[activity]?.remove(player)
            }
        }
        
        /**
         * Assigned in setup before initialized becomes true, so any method that passes
         * assertInitialized can use it.
         */
        private lateinit var playerAssociation: PlayerAssociation

        private fun assertInitialized() {
            if (!initialized)
                throw SyeException("SyeAPI was not initialized!")
        }


        /**
         * Before initialization the label is only stored for setup to use; afterwards it goes
         * straight to the native layer, and null restores defaultLabel. deviceInfo is not rebuilt
         * in either case.
         */
        @Synchronized
        internal fun setDeviceLabel(deviceLabel: String?) {
            if (initialized) {
                if (deviceLabel != null)
                    NativeSyeAPI.setDeviceLabel(deviceLabel)
                else
                    NativeSyeAPI.setDeviceLabel(defaultLabel)
            } else {
                this.deviceLabel = deviceLabel
            }
        }


        /**
         * Returns the SDK version
         */
        @JvmStatic
        fun getSDKVersion(): String {
            assertInitialized()
            return sdkVersion
        }

        /**
         * Returns the protocol version the SDK implements
         */
        @JvmStatic
        fun getProtocolVersion(): Int {
            assertInitialized()
            return NativeSyeAPI.loadProtocolVersion()
        }

        /**
         * Inherits the initialization check through getDeviceInfo.
         */
        internal fun getOsVersionInt(): Int {
            return getDeviceInfo().sdkVersion
        }

        internal fun getDeviceInfo(): DeviceInfo {
            assertInitialized()
            return deviceInfo
        }


        /**
         * Returns the bazinga build tag
         */
        internal fun getBazingaBuildTag(): String {
            assertInitialized()
            return NativeSyeAPI.loadBuildTag()
        }

        /**
         * Returns the bazinga git version
         */
        internal fun getBazingaGitVersion(): String {
            assertInitialized()
            return NativeSyeAPI.loadGitVersion()
        }


        /**
         * Returns the sdk timestamp used for synchronization
         */
        @JvmStatic
        fun getSyncTimeMicros(): Long {
            // Calls the native clock directly, without the initialization check used by the other
            // accessors.
            return NativeSyeAPI.getLocalTimeMicros()
        }

        /**
         * Creates an ISyePlayer object for the specified SYE system and returns it.
         */
        @JvmStatic
        @Synchronized
        fun createPlayer(
            syeSystem: SyeSystem,
            config: SyePlayerConfig,
            activity: Activity,
            errorListener: IErrorListener
        ): ISyePlayer {
            assertInitialized()
            // Every tracked player is a SyePlayerImpl, which is what allows the casts in the pause
            // and resume callbacks.
            val player = SyePlayerImpl(syeSystem, config, errorListener, audioManager, activity)
            // The teardown listener is attached before the player is recorded, so a player torn
            // down later is always removed from its activity's set.
            player.addListener(object : ITeardownListener {
                override fun onTeardown() {
                    playerAssociation.removePlayer(activity, player)
                }
            })
            playerAssociation.addPlayer(activity, player)
            return player
        }


        /**
         * Fetches the available channels for a specified SYE system and returns them
         * through IFetchChannelsRequest.onAvailableChannels
         */
        @JvmStatic
        @Synchronized
        fun fetchChannels(request: IFetchChannelsRequest) {
            assertInitialized()
            // Results arrive through the wrapper callbacks rather than as a return value.
            NativeSyeAPI.fetchChannels(
                JNISyeSystem(request.syeSystem), object : IFetchChannelsRequestWrapper {
                    override fun onAvailableChannels(jsonArrayOfChannels: String) {
                        val channels = ArrayList<ISyeChannel>()
                        // Parses the JSON array and skips null entries, so the list may be shorter
                        // than the array; the caller receives a read-only list.
                        for (channel in Channel.listFromJson(jsonArrayOfChannels)) {
                            if (channel != null) {
                                channels.add(ChannelInfo.createFrom(channel))
                            }
                        }
                        request.onAvailableChannels(
                            Collections.unmodifiableList(channels)
                        )
                    }

                    override fun onError(errorCode: Int, message: String) {
                        // Maps the native integer code to the enum before passing it to the
                        // request.
                        request.onError(SyeFetchChannelsError.fromValue(errorCode), message)
                    }
                }
            )
        }

        /**
         * One time initialisation of the api. Further calls are ignored
         */
        @JvmStatic
        @Synchronized
        fun setup(appContext: Context, syeAPIConfig: SyeAPIConfig) {
            // A repeated call only logs; a different context or config passed later has no effect.
            if (initialized) {
                logger.log(tag, "SyeAPI already initialized")
                return
            }

            // Must come before any NativeSyeAPI call in this method.
            System.loadLibrary("syendk")

            sdkVersion = "1.14.30-r10.0-8389"

            // Building info without a label gives the fallback name; the second call uses any
            // label stored earlier by setDeviceLabel.
            defaultLabel = DeviceInfo.create(appContext, null).name
            deviceInfo = DeviceInfo.create(appContext, deviceLabel)

            // A null store makes CookieManager use its default in-memory store; setting it as the
            // process-wide default replaces any existing handler for the whole app.
            val manager = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            CookieHandler.setDefault(manager)

            // Comma separated glyph widths of each caption typeface, relative to the text size
            if (TextUtils.isEmpty(ClosedCaptionManager.glyphWidths)) {
                // Computed only when no widths were set beforehand. Each entry measures 32 'm'
                // glyphs at text size 64, then divides by a fixed factor, by 32 for one glyph and
                // by 64 to make it relative to text size. Example: a measured width of 1365.33
                // gives 1365.33 / 1.3333334 = 1024, then 1024 / 32 = 32, then 32 / 64 = 0.5.
                val sample = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm"
                val paint = TextPaint()
                paint.isAntiAlias = true
                paint.isSubpixelText = true
                paint.textSize = 64.0f
                paint.typeface = FontTypefaces.fontStyle0
                var widths = "" + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle1
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle2
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle3
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle4
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle5
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle6
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle7
                widths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
                paint.typeface = FontTypefaces.fontStyle8
                // The last entry is written directly to the shared field, yielding nine
                // comma-separated values in typeface order 0 to 8.
                ClosedCaptionManager.glyphWidths = widths + "," + paint.measureText(sample) / 1.3333334f / 32.0f / 64.0f
            }

            // The non-null assertion holds because glyphWidths is either non-empty or was just
            // assigned above. The factory lets native code obtain a new HttpTransport whenever it
            // needs one.
            NativeSyeAPI.initialize(deviceInfo.deviceId, deviceInfo.manufacturer, deviceInfo.model, deviceInfo.osVersion, deviceInfo.name, sdkVersion,
                object :
                    IHTTPTransportFactoryWrapper {
                    override fun createHttpTransport(): IHTTPTransportWrapper {
                        return HttpTransport()
                    }
                }, ClosedCaptionManager.glyphWidths!!
            )

            audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            playerAssociation = WeakPlayerAssociation()

            (appContext as Application).registerActivityLifecycleCallbacks(object :
                Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                }

                // Iterates a snapshot, so the removals triggered by each teardown do not disturb
                // the loop.
                override fun onActivityDestroyed(activity: Activity?) {
                    activity?.apply {
                        playerAssociation.getPlayers(this).forEach {
                            it.teardown()
                        }
                    }
                }

                // Players not flagged to continue in the background release controllers, stop
                // reporting and stop, then queue a ResetTask after marking that a final poll is
                // needed and pending.
                override fun onActivityPaused(activity: Activity?) {
                    activity?.apply {
                        playerAssociation.getPlayers(this).forEach {
                            val player = it as SyePlayerImpl
                            if (!player.continuePlaybackInBackground) {
                                player.needsFinalPoll = true
                                player.pollPending = true
                                player.releaseControllers()
                                player.stopInfluxReporting()
                                player.postStop()
                                player.submitTask(ResetTask(player, "last poll"))
                            }
                        }
                    }
                }

                // Only players that were stopped on pause are asked to poll again.
                override fun onActivityResumed(activity: Activity?) {
                    activity?.apply {
                        playerAssociation.getPlayers(this).forEach {
                            val player = it as SyePlayerImpl
                            if (!player.continuePlaybackInBackground) {
                                player.notifyPoll()
                            }
                        }
                    }
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

                }

                override fun onActivityStarted(activity: Activity?) {

                }

                override fun onActivityStopped(activity: Activity?) {

                }

            })

            // Marks initialization complete only after every lateinit field has been assigned.
            initialized = true
        }
    }
}
