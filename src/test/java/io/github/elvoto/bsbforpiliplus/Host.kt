package io.github.elvoto.bsbforpiliplus

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.elvoto.bsbforpiliplus.stubs.SegmentServer
import io.github.elvoto.bsbforpiliplus.ui.data.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Test helper: plays the target app around MainHook, as the Xposed host would. */
object Host {
    private val loaded by lazy {
        MainHook().handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply { packageName = MainHook.TARGET_PKG })
    }
    lateinit var session: MediaSession
    /** One local segment server for the run, so the hook's settings keep pointing at it. */
    val server by lazy { SegmentServer("start/segments.json", 0) }

    /** This test's Settings: the singleton is dropped, since Robolectric gives each test a new application. */
    fun settings(): Settings {
        Settings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return Settings.get(RuntimeEnvironment.getApplication())
    }

    /**
     * The target app's first activity starts: the hook takes its context and registers its receiver,
     * and the overlay starts a fresh loop, since Robolectric drops the last test's queued ticks.
     * The lookup URL goes to the hook as a live push, since its provider reads are throttled.
     */
    fun start(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        loaded
        MainHook::class.java.getDeclaredField("receiverRegistered").apply { isAccessible = true }.setBoolean(null, false)
        DecorOverlay.detachAll()
        XposedBridge.callHooked(Activity::class.java, "onCreate", activity, null, null)
        session = MediaSession(activity, "player")
        Prefs.get().applyKv("${SkipEngine.KEY_LOOKUP_URL}=${server.url()}/lookup?cid=")
        idle()
        return activity
    }

    /** The player starts the video of [cid]; waits for its segments to load. */
    fun play(cid: String, artist: String = "up", title: String = "video") {
        for (id in listOf("0", cid)) {
            val md = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 120_000).build()
            XposedBridge.callHooked(MediaSession::class.java, "setMetadata", session, null, md)
        }
        join("bsb-load")
        idle()
    }

    /** Waits for the hook's threads of [name]. */
    fun join(name: String) = Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join(20_000) }

    /** The player reports its position; returns the position after the hook's seek, if any. */
    fun at(ms: Long): Long {
        val state = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, ms, 1f).build()
        XposedBridge.callHooked(MediaSession::class.java, "setPlaybackState", session, null, state)
        idle()
        return SkipEngine.get().overlayPositionMs()
    }

    /** The app gets one of its own actions, as the hook sends them. */
    fun send(action: String, extras: Intent.() -> Unit = {}) {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("io.github.elvoto.bsbforpiliplus.$action").setPackage(app.packageName).apply(extras))
        idle()
    }

    /** Runs the main looper until the broadcasts in flight are delivered. */
    fun idle() = repeat(3) { ShadowLooper.idleMainLooper() }
}
