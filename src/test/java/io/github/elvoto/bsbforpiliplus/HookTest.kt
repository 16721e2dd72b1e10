/*
 * Robolectric tests that drive MainHook the way the target app would, through Host. setUp points
 * the hook's settings at the shared local segment server, starts the app's activity and pushes the
 * settings to the hook. Each test then plays a cid and reports positions with Host.at, which
 * returns the position after any seek the hook made. Assertions read the hook's effects from
 * Robolectric's toast record, the music stream's mute state, the statistics kept in Settings and
 * the overlay state in SkipEngine. Tests change a setting, call Host.idle and play again, so the
 * hook applies the change to the next video.
 */
package io.github.elvoto.bsbforpiliplus

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.FrameLayout
import android.widget.Toast
import com.sun.net.httpserver.HttpServer
import de.robv.android.xposed.XposedBridge
import io.github.elvoto.bsbforpiliplus.ui.data.CategoryAction
import io.github.elvoto.bsbforpiliplus.ui.data.NoticeStyle
import io.github.elvoto.bsbforpiliplus.ui.data.SkipMode
import io.github.elvoto.bsbforpiliplus.ui.data.UploaderRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class HookTest {
    /**
     * One server serves every test in the run, since Host creates it lazily; tests that count its
     * record of views clear that record first.
     */
    private val server = Host.server
    /**
     * Read once per test instance, after Host.settings drops the singleton, so each test works on
     * a fresh Settings of its own application.
     */
    private val settings = Host.settings()
    private lateinit var target: Activity

    @Before fun setUp() {
        // Drops the cached segments of the video that cid 1001 maps to, so each test loads them
        // from the server instead of reusing an earlier test's cache.
        SegmentRepository.invalidate("BV1GJ411x7h7")
        // Set before start and push, so the settings that reach the hook point at the local
        // server.
        settings.serversRaw = server.url()
        target = Host.start()
        // push sends the settings as a broadcast; the idle after it delivers them before any test
        // plays a video.
        settings.push()
        Host.idle()
    }

    /**
     * Sponsor 10–20 s: at 9 s nothing happens, at 10.5 s the hook seeks to 20 s and saves 20 000 −
     * 10 500 = 9 500 ms; a later report at 15 s, inside the same segment, neither seeks nor counts
     * again.
     */
    @Test fun autoSkipsSponsorReportsAndCountsIt() {
        Host.play("1001")
        assertEquals(9_000L, Host.at(9_000))
        assertEquals(20_000L, Host.at(10_500))
        assertEquals("已跳过赞助 10–20 秒", ShadowToast.getTextOfLatestToast())
        assertEquals(1, settings.skipCount)
        assertEquals(9_500L, settings.savedMs)
        // The skip also records the playing video, here with the bvid that cid 1001 maps to.
        assertEquals("BV1GJ411x7h7", settings.currentVideo().bvid)
        assertEquals(15_000L, Host.at(15_000))
        assertEquals(1, settings.skipCount)
    }

    @Test fun manualModeWaitsForSkipNowFromTheApp() {
        settings.mode = SkipMode.MANUAL
        Host.idle()
        Host.play("1001")
        assertEquals(12_000L, Host.at(12_000))
        val ui = Ui()
        assertEquals("按「立即跳过」跳过赞助 10–20 秒", ShadowToast.getTextOfLatestToast())
        // In manual mode the report at 12 s is left alone; the click in the settings app reaches
        // the hook as a broadcast, which idle delivers, and the hook seeks to the segment end at
        // 20 s.
        ui.click("立即跳过")
        Host.idle()
        assertEquals(20_000L, SkipEngine.get().overlayPositionMs())
    }

    @Test fun muteSegmentMutesAndCounts() {
        Host.play("1001")
        val audio = target.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 31 s lies inside a mute segment of cid 1001 and 41 s lies past it, so the stream is
        // muted and then unmuted, counting one mute.
        Host.at(31_000)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        Host.at(41_000)
        assertEquals(false, audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(1, settings.muteCount)
    }

    @Test fun whitelistedUploaderIsNotSkippedAndUploaderRuleSeeksOnce() {
        settings.setWhitelist(listOf("friend"))
        Host.idle()
        Host.play("1001", artist = "friend")
        // A whitelisted artist gets no skip, even at 12 s inside the sponsor.
        assertEquals(12_000L, Host.at(12_000))
        settings.setWhitelist(emptyList())
        settings.setUploaderRules(listOf(UploaderRule("intro man", 25, true)))
        Host.idle()
        Host.play("1001", artist = "the intro man")
        // The rule text "intro man" appears inside the artist "the intro man", so the first report
        // at 1 s seeks to 25 s.
        assertEquals(25_000L, Host.at(1_000))
        // The rule seeks only once per video: the report at 2 s is left where it is.
        assertEquals(2_000L, Host.at(2_000))
    }

    @Test fun hashLookupErrorFallsBackToLegacyAndIsCached() {
        val legacy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The hash path /api/skipSegments/… gets a 500, every other path one sponsor at 1–4 s with
        // UUID L, so that segment can only come from the fallback request.
        legacy.createContext("/") { ex ->
            val hashPath = ex.requestURI.path.startsWith("/api/skipSegments/")
            val body = if (hashPath) "error" else """[{"category":"sponsor","segment":[1,4],"UUID":"L"}]"""
            ex.sendResponseHeaders(if (hashPath) 500 else 200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        legacy.start()
        settings.serversRaw = "http://127.0.0.1:${legacy.address.port}"
        // The binding gives cid 2002 the bvid that the cache check at the end looks up.
        settings.bindingsRaw = "2002=BV1xx411c7mD"
        Host.idle()
        Host.play("2002")
        // Stopping the server before the asserts shows the segments were already loaded, since
        // play waits for the bsb-load threads; at 2 s, inside 1–4 s, the hook seeks to 4 s.
        legacy.stop(0)
        assertEquals("L", SkipEngine.get().overlaySegments().single().uuid)
        assertNotNull(SegmentRepository.cached("BV1xx411c7mD"))
        assertEquals(4_000L, Host.at(2_000))
    }

    @Test fun unknownVideoHasNoSegmentsAndDisabledCategoryIsDropped() {
        // The local server has no segments for cid 9999, so the overlay lists none.
        Host.play("9999")
        assertTrue(SkipEngine.get().overlaySegments().isEmpty())
        settings.setCategoryOption("sponsor", CategoryAction.DISABLED)
        Host.idle()
        Host.play("1001")
        // Without sponsor, the other segments of cid 1001 are kept in their order.
        assertEquals(listOf("selfpromo", "intro", "outro"), SkipEngine.get().overlaySegments().map { it.category })
    }

    @Test fun overlayAttachesAndVolumeKeysCalibrate() {
        val decor = target.window.decorView as android.view.ViewGroup
        // The overlay strip is found by its tag on the decor view, where it was attached during
        // setUp.
        assertNotNull(decor.findViewWithTag("bsb_overlay"))
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        // Only the hooks of Activity.dispatchKeyEvent run here; the original is null, so no real
        // key dispatch happens.
        XposedBridge.callHooked(Activity::class.java, "dispatchKeyEvent", target, null, key)
        Host.idle()
        assertEquals(96, settings.overlayBottomDp)
        // 121 s of main-looper time lets any pending calibration timeout run.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS)
        settings.overlayCalibrating = true
        Host.idle()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // One second after calibration is switched on it is still on, so its timeout is longer
        // than that.
        assertTrue(settings.overlayCalibrating)
        XposedBridge.callHooked(Activity::class.java, "dispatchKeyEvent", target, null, key)
        Host.idle()
        // The second volume-up press raises the offset from 96 to 98 dp.
        assertEquals(98, settings.overlayBottomDp)
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS)
        // After another 121 s calibration has ended by itself.
        assertFalse(settings.overlayCalibrating)
        // The onDestroy hook takes the strip off the decor view.
        XposedBridge.callHooked(Activity::class.java, "onDestroy", target, null)
        assertNull(decor.findViewWithTag("bsb_overlay"))
    }

    @Test fun advanceNoticeNamesTheComingSegmentOnceAndSkipStaysAtItsStart() {
        settings.advanceNoticeMs = 2_000
        Host.idle()
        Host.play("1001")
        // With a 2 s notice, 8.5 s lies within 2 s of the sponsor start at 10 s, so the coming
        // segment is named.
        assertEquals(8_500L, Host.at(8_500))
        assertEquals("即将进入赞助 10–20 秒", ShadowToast.getTextOfLatestToast())
        assertEquals(9_000L, Host.at(9_000))
        // The report at 9 s adds no second toast.
        assertEquals(1, ShadowToast.shownToastCount())
        // The skip itself still waits for the segment start at 10 s and then seeks to 20 s.
        assertEquals(20_000L, Host.at(10_000))
    }

    @Test fun noticeStyleAndDurationFollowTheSettings() {
        Host.play("1001")
        Host.at(10_500)
        // The default style shows the notice as a long toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        settings.noticeStyle = NoticeStyle.MINI
        settings.noticeDurationMs = 2_000
        Host.idle()
        Host.play("1001")
        Host.at(10_500)
        // MINI leaves the time range out of the text, and a 2 000 ms duration maps to
        // Toast.LENGTH_SHORT.
        assertEquals("已跳过赞助", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test @Config(shadows = [Sound::class]) fun soundPlaysOnEachSkipWithNoticesOff() {
        settings.noticeEnabled = false
        settings.soundEnabled = true
        Host.idle()
        Host.play("1001")
        // played is shared by all tests and counts any sound during play, so it is reset here and
        // only the skip at 10.5 s is counted.
        Sound.played = 0
        Host.at(10_500)
        assertEquals(1, Sound.played)
        // With notices off the skip shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun fullVideoSegmentIsToldOnceAndOnlySoughtBySkipNow() {
        // Cid 1002 is a sponsor over the whole video: reports at 1 s and 2 s are not sought and
        // the notice is told once.
        Host.play("1002")
        assertEquals(1_000L, Host.at(1_000))
        assertEquals(2_000L, Host.at(2_000))
        assertTrue(ShadowToast.showedToast("整个视频都是赞助，按「立即跳过」跳过"))
        assertEquals(1, ShadowToast.shownToastCount())
        Host.send("SKIP_NOW")
        // SKIP_NOW seeks to 120 s, the duration Host.play gives, saving 120 000 − 2 000 = 118 000
        // ms from the last reported position.
        assertEquals(120_000L, SkipEngine.get().overlayPositionMs())
        assertEquals("已跳过赞助", ShadowToast.getTextOfLatestToast())
        assertEquals(118_000L, settings.savedMs)
        settings.manualSkipOnFull = false
        Host.idle()
        Host.play("1002")
        Host.at(1_000)
        assertTrue(ShadowToast.showedToast("整个视频都是赞助"))
        Host.send("SKIP_NOW")
        // With manualSkipOnFull off the notice offers no skip, and SKIP_NOW leaves the position at
        // 1 s.
        assertEquals(1_000L, SkipEngine.get().overlayPositionMs())
        val shown = ShadowToast.shownToastCount()
        settings.fullVideo = false
        Host.idle()
        Host.play("1002")
        Host.at(1_000)
        // With fullVideo off, playing cid 1002 adds no toast.
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test fun promptOnlyTellsAndManualOptionOffersTheSkip() {
        Host.play("1001")
        // The intro at 50–55 s is only told by default: the report at 51 s is not sought.
        assertEquals(51_000L, Host.at(51_000))
        assertEquals("提示：片头 50–55 秒", ShadowToast.getTextOfLatestToast())
        Host.send("SKIP_NOW")
        // SKIP_NOW does nothing for a segment that is only told.
        assertEquals(51_000L, SkipEngine.get().overlayPositionMs())
        settings.setCategoryOption("intro", CategoryAction.MANUAL)
        Host.idle()
        Host.play("1001")
        Host.at(51_000)
        assertEquals("按「立即跳过」跳过片头 50–55 秒", ShadowToast.getTextOfLatestToast())
        Host.send("SKIP_NOW")
        // With intro set to MANUAL, SKIP_NOW seeks to the intro's end at 55 s.
        assertEquals(55_000L, SkipEngine.get().overlayPositionMs())
    }

    @Test fun highlightIsToldOfferedOrSoughtOnceAtTheStart() {
        Host.play("1003")
        assertEquals(1_000L, Host.at(1_000))
        // Cid 1003 has a highlight at 95 s, which by default is only told.
        assertEquals("提示：高能看点 95 秒", ShadowToast.getTextOfLatestToast())
        settings.setCategoryOption("poi_highlight", CategoryAction.MANUAL)
        Host.idle()
        Host.play("1003")
        Host.at(1_000)
        assertEquals("按「立即跳过」跳到高能看点 95 秒", ShadowToast.getTextOfLatestToast())
        Host.send("SKIP_NOW")
        // With the highlight set to MANUAL, SKIP_NOW seeks to its time at 95 s.
        assertEquals(95_000L, SkipEngine.get().overlayPositionMs())
        settings.setCategoryOption("poi_highlight", CategoryAction.AUTO)
        Host.idle()
        Host.play("1003")
        // With AUTO, the first report at 1 s seeks to 95 s, and the report at 2 s is not sought
        // again.
        assertEquals(95_000L, Host.at(1_000))
        assertEquals(2_000L, Host.at(2_000))
    }

    @Test fun skipsAreReportedAsViewsOnlyWhenTrackViewIsOn() {
        // The server is shared by every test, so views recorded by earlier tests are cleared.
        server.viewed.clear()
        Host.play("1001")
        Host.at(10_500)
        // Views are reported from bsb-viewed threads, which join waits for before the server's
        // record is read.
        Host.join("bsb-viewed")
        assertEquals(listOf("s1"), server.viewed)
        settings.trackView = false
        Host.idle()
        Host.play("1001")
        Host.at(10_500)
        Host.join("bsb-viewed")
        // With trackView off the skip adds nothing to the record.
        assertEquals(listOf("s1"), server.viewed)
    }

    @Test fun recordedAccessibilityListenerIsAskedAndStripFollowsTheBar() {
        val bar = Rect(0, 0, 0, 0)
        // For node id 0 the provider returns a seek bar described as 播放进度 with the bounds of bar,
        // once bar is no longer empty.
        val host = object : View(target) {
            override fun getAccessibilityNodeProvider() = object : AccessibilityNodeProvider() {
                override fun createAccessibilityNodeInfo(id: Int): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
                    if (id == 0 && !bar.isEmpty) {
                        className = "android.widget.SeekBar"
                        contentDescription = "播放进度"
                        setBoundsInScreen(bar)
                    }
                }
            }
        }
        (target.window.decorView as android.view.ViewGroup).addView(host)
        var asked = false
        val listener = AccessibilityManager.AccessibilityStateChangeListener { asked = it }
        val am = target.getSystemService(AccessibilityManager::class.java)
        // The listener reaches the hook through the hooked add call; asked takes whatever state
        // the hook passes to it.
        XposedBridge.callHooked(AccessibilityManager::class.java, "addAccessibilityStateChangeListener", am, null, listener)
        Host.play("1001")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After play and one second the hook has called the listener with true.
        assertTrue(asked)
        // The bar spans y 1 000–1 040, with its centre at 1 020.
        bar.set(0, 1_000, 400, 1_040)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val strip = (target.window.decorView as android.view.ViewGroup).findViewWithTag<View>("bsb_overlay")
        // The strip is centred on the bar: topMargin = 1 020 − half the strip's height.
        assertEquals(1_020 - strip.layoutParams.height / 2, (strip.layoutParams as FrameLayout.LayoutParams).topMargin)
        XposedBridge.callHooked(AccessibilityManager::class.java, "removeAccessibilityStateChangeListener", am, null, listener)
        // Removing the listener also drops it from the hook's record.
        assertTrue(MainHook.A11Y_LISTENERS.isEmpty())
    }
}

/** Counts the hook's skip sounds, which Robolectric's AudioManager does not record. */
@Implements(AudioManager::class)
class Sound : ShadowAudioManager() {
    /**
     * Counts calls instead of playing a sound; played lives in the companion, so its count carries
     * across tests.
     */
    @Implementation fun playSoundEffect(effect: Int, volume: Float) { played++ }
    companion object { var played = 0 }
}
