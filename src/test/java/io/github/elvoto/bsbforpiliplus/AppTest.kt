package io.github.elvoto.bsbforpiliplus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import io.github.elvoto.bsbforpiliplus.ui.data.CategoryAction
import io.github.elvoto.bsbforpiliplus.ui.data.SkipMode
import io.github.elvoto.bsbforpiliplus.ui.data.UploaderRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class AppTest {
    private fun current(artist: String) = Host.send("CURRENT") {
        putExtra("cid", 7L).putExtra("bvid", "BV7").putExtra("title", "T").putExtra("artist", artist)
            .putExtra("segments", """[{"category":"sponsor","actionType":"skip","startMs":1000,"endMs":2000,"uuid":"u","votes":1}]""")
    }

    @Test fun startsWithFourTabsAndSwitches() {
        val ui = Ui()
        assertTrue(ui.has("BSBForPiliPlus · 跳过"))
        for (tab in listOf("分类", "UP 主规则", "设置", "跳过")) {
            ui.click(tab)
            assertTrue(ui.has("BSBForPiliPlus · $tab"))
        }
    }

    @Test fun skipTabSavesPushesShowsTheVideoAndSendsSkipTo() {
        val ui = Ui()
        Host.start()
        ui.click("启用")
        assertFalse(ui.settings.enable)
        assertFalse(Prefs.get().enable())
        ui.click("跳过方式"); ui.click("手动确认")
        assertEquals(SkipMode.MANUAL, ui.settings.mode)
        assertEquals("manual", Prefs.get().skipMode())
        current("A")
        ui.click("分类"); ui.click("跳过")
        assertTrue(ui.has("7 / BV7") && ui.has("1.0 – 2.0 秒（skip）"))
        ui.click("跳到片段结尾"); Host.idle()
        assertEquals(2_000L, SkipEngine.get().overlayPositionMs())
    }

    @Test fun categoryActionIsSavedAndPushed() {
        val ui = Ui()
        Host.start()
        ui.click("分类"); ui.click("处理方式"); ui.click("关闭")
        assertEquals(CategoryAction.DISABLED, ui.settings.categoryOptions()["sponsor"])
        assertEquals(Prefs.OPTION_DISABLED, Prefs.get().optionFor("sponsor"))
        assertEquals(Prefs.OPTION_AUTO, Prefs.get().optionFor("selfpromo"))
    }

    @Test fun rulesRefuseBadInputThenAddToggleDeleteAndWhitelist() {
        val ui = Ui()
        current("A")
        ui.click("UP 主规则")
        ui.click("添加规则")
        assertTrue(ui.has("请填写 UP 主名称"))
        ui.type(0, "某UP"); ui.type(1, "1.5"); ui.click("添加规则")
        assertTrue(ui.has("请填写正整数秒数"))
        ui.type(1, " 90 "); ui.click("添加规则")
        assertEquals(listOf(UploaderRule("某UP", 90, true)), ui.settings.uploaderRules())
        assertFalse(ui.has("请填写"))
        ui.click("某UP")
        assertFalse(ui.settings.uploaderRules().single().enabled)
        ui.click("删除")
        assertTrue(ui.settings.uploaderRules().isEmpty())
        ui.click("使用当前 UP 主")
        assertTrue(ui.texts().contains("A"))
        ui.type(2, " 白 "); ui.click("添加")
        ui.click("把当前 UP 主（A）加入白名单")
        assertEquals(listOf("白", "A"), ui.settings.whitelist())
        ui.click("移除")
        assertEquals(listOf("A"), ui.settings.whitelist())
    }

    @Test fun settingsTabTestsServersShowsStatsAndImports() {
        val ui = Ui()
        Host.start()
        ui.click("设置")
        ui.type(0, Host.server.url() + "\nhttp://127.0.0.1:1")
        ui.click("测试连通性")
        ui.await("${Host.server.url()} → 200")
        assertTrue(ui.has("http://127.0.0.1:1 → 失败"))
        Host.send("STATS") { putExtra("kind", "skip").putExtra("savedMs", 125_000L) }
        ui.click("刷新")
        assertTrue(ui.has("1 段") && ui.has("2 分 5 秒"))
        ui.click("清零统计")
        assertTrue(ui.has("0 段") && ui.texts().contains("0 秒"))
        ui.click("校准模式（音量键移动色带）")
        assertTrue(ui.settings.overlayCalibrating && Prefs.get().overlayCalibrating())
        ui.click("不透明度"); ui.click("40%")
        assertTrue(ui.texts().contains("40%") && ui.settings.overlayOpacity == 40)
        ui.type(3, "5=BV5x"); ui.click("保存绑定")
        assertEquals("BV5x", Prefs.get().manualBvid(5))
        ui.type(1, "{bad"); ui.click("应用下方 JSON")
        assertTrue(ui.has("导入失败"))
        ui.click("导出配置"); ui.click("应用下方 JSON")
        assertTrue(ui.has("已应用下方 JSON"))
        val clip = ui.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("t", " "))
        ui.click("从剪贴板导入")
        assertTrue(ui.has("剪贴板为空"))
    }
}
