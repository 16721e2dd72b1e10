package io.github.elvoto.bsbforpiliplus.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.navigationevent.compose.rememberNavigationEventDispatcherOwner

import io.github.elvoto.bsbforpiliplus.ui.data.Settings

import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController

/**
 * Theme follows the OS (ColorSchemeMode.System).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = Settings.get(this)
        // 让 prefs 可被读取，并推送当前设置。
        settings.makeReadable()
        settings.push()
        setContent {
            val nedo = rememberNavigationEventDispatcherOwner(parent = null)
            CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides nedo) {
                MiuixTheme(controller = ThemeController(ColorSchemeMode.System)) { App(settings) }
            }
        }
    }
}
