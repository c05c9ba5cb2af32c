package com.valvovik.sye.syeClient

import android.app.Activity
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState.Playing
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState.Stopped
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Device
import standin.FrontendServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SyeAPI's state is static, and Robolectric keeps one class loader (so one SyeAPI) for all tests of
 * the same config, each with a new Application. The extra instrumented package gives this class a
 * sandbox of its own, so its one test sees SyeAPI before setup and gets the lifecycle callbacks on
 * its activity's Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.valvovik.sye.syeClient.errors"])
class SyeAPITest {
    @Test
    fun setupOnceThenTheActivityLifecycleDrivesItsPlayers() {
        assertThrows(SyeException::class.java) { SyeAPI.getSDKVersion() }
        assertThrows(SyeException::class.java) { SyeAPI.getProtocolVersion() }
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        Device.setUp(controller.get(), "sye-api-test")
        SyeAPI.setup(controller.get().application, SyeAPIConfig())
        assertEquals(1, SyeAPI.getProtocolVersion())
        val sync = SyeAPI.getSyncTimeMicros()
        Thread.sleep(50)
        assertTrue(SyeAPI.getSyncTimeMicros() - sync in 50_000..1_000_000)

        val frontend = FrontendServer.start(File("example/frontend"))
        val states = CopyOnWriteArrayList<Any>()
        val player = newPlayer(frontend.url, controller.get(), states)
        var teardowns = 0
        player.addListener(object : ITeardownListener {
            override fun onTeardown() { teardowns++ }
        })
        player.playFromLive("quiz")
        waitFor { states.lastOrNull() == Playing }
        // Ignored: else it would register the callbacks again, with no players.
        SyeAPI.setup(controller.get().application, SyeAPIConfig())
        controller.pause()
        waitFor { states.last() == Stopped }
        controller.resume()
        player.playResume()
        waitFor { states.last() == Playing }
        controller.pause().stop().destroy()
        assertEquals(1, teardowns)
        frontend.stop()
    }
}
