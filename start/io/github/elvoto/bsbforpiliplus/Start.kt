package io.github.elvoto.bsbforpiliplus

import io.github.elvoto.bsbforpiliplus.ui.data.CategoryAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The start: `mvn -B test -Dtest=Start`. Opens the settings app, points it at a local segment
 * server (start/segments.json), lets the hook follow a video in the target app and prints what
 * the hook did and what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class Start {
    @Test fun run() {
        val server = Host.server
        val ui = Ui()
        val settings = ui.settings
        settings.serversRaw = server.url()
        settings.setCategoryOption("intro", CategoryAction.MANUAL)
        Host.start()
        settings.push()
        Host.idle()
        Host.play("1001", artist = "some uploader", title = "a video")
        println("segments: " + SkipEngine.get().overlaySegments())
        for (ms in longArrayOf(5_000, 12_000, 33_000, 45_000, 51_000)) println("at $ms ms -> position ${Host.at(ms)} ms")
        ui.click("分类"); ui.click("跳过")
        ui.click("立即跳过"); Host.idle()
        println("立即跳过 in the app -> position ${SkipEngine.get().overlayPositionMs()} ms")
        println("at 101000 ms -> position ${Host.at(101_000)} ms, notice: ${ShadowToast.getTextOfLatestToast()}")
        println("app shows: " + ui.texts())
        println("stats: skipped ${settings.skipCount}, muted ${settings.muteCount}, saved ${settings.savedMs} ms")
    }
}
