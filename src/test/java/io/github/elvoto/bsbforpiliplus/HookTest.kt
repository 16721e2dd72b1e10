package io.github.elvoto.bsbforpiliplus

import io.github.elvoto.bsbforpiliplus.stubs.SegmentServer
import io.github.elvoto.bsbforpiliplus.ui.data.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HookTest {
    private val server = SegmentServer("start/segments.json", 0)
    private val settings = Settings.get(RuntimeEnvironment.getApplication())

    @Before fun setUp() {
        settings.serversRaw = server.url()
        settings.prefs.edit().putString(SkipEngine.KEY_LOOKUP_URL, server.url() + "/lookup?cid=").apply()
        Host.start()
        settings.push()
        Host.idle()
    }

    @After fun tearDown() = server.stop()

    @Test fun autoSkipsSponsorAndCountsIt() {
        Host.play("1001")
        println(SkipEngine.get().overlaySegments())
        assertEquals(20_000L, Host.at(12_000))
        println(settings.prefs.all)
        assertEquals(1, settings.skipCount)
    }
}
