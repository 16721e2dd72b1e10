/*
 * Robolectric tests of the app's own broadcast receiver and content provider. Each test sends an
 * action with Host.send, which delivers it on the main looper, and checks what landed in Settings,
 * in the per-layout overlay offsets of Prefs, or in the broadcasts Robolectric recorded. The last
 * test reads the config through the provider and then through Prefs.
 */
package io.github.elvoto.bsbforpiliplus

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Host.settings()

    /**
     * Broadcasts the app has sent with the given action, in sending order, from Robolectric's
     * record for this application.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == "io.github.elvoto.bsbforpiliplus.$action" }

    @Test fun statsCountSkipsSavedTimeAndMutes() {
        Host.send("STATS") { putExtra("kind", "skip").putExtra("savedMs", 3_000L) }
        Host.send("STATS") { putExtra("kind", "skip").putExtra("savedMs", 2_000L) }
        Host.send("STATS") { putExtra("kind", "mute") }
        Host.send("STATS") { putExtra("kind", "other") }
        // The two skips add up to 3 000 + 2 000 = 5 000 ms, the mute counts once and the unknown
        // kind changes nothing.
        assertEquals(2, settings.skipCount)
        assertEquals(5_000L, settings.savedMs)
        assertEquals(1, settings.muteCount)
    }

    @Test fun calibrateStoresTheOffsetPerLayoutAndAnInvalidOneEndsCalibration() {
        Host.start()
        settings.overlayCalibrating = true
        Host.send("CALIBRATE") { putExtra("dp", 120).putExtra("layout", "page|400x800") }
        assertEquals(120, settings.overlayBottomDp)
        // A CALIBRATE with dp and layout stores the offset both as the current one and under that
        // layout key.
        assertEquals(120, Prefs.get().overlayBottomDp("page|400x800"))
        Host.send("CALIBRATE")
        // A CALIBRATE with no extras ends calibration and keeps the stored offset of 120.
        assertFalse(settings.overlayCalibrating)
        assertEquals(120, settings.overlayBottomDp)
    }

    @Test fun foregroundAndCurrentAreStoredAndTheFileMadeReadable() {
        Host.send("FOREGROUND") { putExtra("foreground", true) }
        assertTrue(settings.prefs.getBoolean("cur_fg", false))
        Host.send("CURRENT") { putExtra("cid", 3L).putExtra("artist", "A").putExtra("segments", "[]") }
        assertEquals(listOf(3L, "A"), settings.currentVideo().let { listOf(it.cid, it.artist) })
        // The receiver leaves shared_prefs/config.xml readable as a file.
        assertTrue(File(app.applicationInfo.dataDir, "shared_prefs/config.xml").canRead())
    }

    @Test fun settingsRequestIsAnsweredAndForwardedWithKv() {
        settings.userId = "me"
        Host.send("SETTINGS_REQUEST")
        // The request is answered with SETTINGS and also forwarded as SETTINGS_NATIVE to the
        // target package, each carrying the settings as key=value lines.
        assertTrue(sent("SETTINGS").last().getStringExtra("kv")!!.contains("user_id=me\n"))
        assertEquals("com.example.piliplus", sent("SETTINGS_NATIVE").last().`package`)
        assertTrue(sent("SETTINGS_NATIVE").last().getStringExtra("kv")!!.contains("user_id=me\n"))
        Host.send("SKIP_TO") { putExtra("positionMs", 42L) }
        // SKIP_TO and SKIP_NOW are each passed on once as their _NATIVE action, SKIP_TO with its
        // positionMs.
        assertEquals(42L, sent("SKIP_TO_NATIVE").single().getLongExtra("positionMs", 0))
        Host.send("SKIP_NOW")
        assertEquals(1, sent("SKIP_NOW_NATIVE").size)
    }

    @Test fun providerServesTheConfigThatPrefsReads() {
        settings.prefs.edit().putString("user_id", "u42").commit()
        val rows = app.contentResolver.query(Uri.parse("content://${SettingsFile.AUTHORITY}/kv"), null, null, null, null)!!
        val map = HashMap<String, String>()
        // The provider answers kv with the key in column 0 and the value in column 1 of each row.
        while (rows.moveToNext()) map[rows.getString(0)] = rows.getString(1)
        assertEquals("u42", map["user_id"])
        SkipEngine.APP_CONTEXT = app
        // APP_CONTEXT lets Prefs query the provider, and moving the clock on an hour gets past the
        // throttle on provider reads, so reload reads again.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        Prefs.get().reload()
        assertEquals("u42", Prefs.get().userId())
    }
}
