package io.github.elvoto.bsbforpiliplus.ui

import android.content.Context
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.navigationevent.compose.rememberNavigationEventDispatcherOwner

import io.github.elvoto.bsbforpiliplus.ui.data.Settings
import io.github.elvoto.bsbforpiliplus.ui.pages.CategoriesPage
import io.github.elvoto.bsbforpiliplus.ui.pages.RulesPage
import io.github.elvoto.bsbforpiliplus.ui.pages.SettingsPage
import io.github.elvoto.bsbforpiliplus.ui.pages.SkipPage

import top.yukonga.miuix.kmp.basic.NavigationBar
import top.yukonga.miuix.kmp.basic.NavigationBarItem
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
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
            val dispatcherOwner = rememberNavigationEventDispatcherOwner(parent = null)
            CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides dispatcherOwner) {
                MiuixTheme(controller = ThemeController(ColorSchemeMode.System)) { App(settings) }
            }
        }
    }
}

/*
 * Builds the root Compose screen: a scaffold whose top bar shows the current tab's title, whose
 * bottom bar lists every Tab entry, and whose body renders the page for the selected tab inside
 * the scaffold's inner padding. Selection is an index held in remembered state, and tapping an
 * item rewrites it, which recomposes the title, the highlight and the body together. All four
 * pages share the same Settings instance.
 */
@Composable
fun App(settings: Settings) {
    // Index into Tab.entries, starting at 0 (SKIP); remember keeps it across recompositions but
    // not across activity recreation.
    var selected by remember { mutableIntStateOf(0) }
    val tab = Tab.entries[selected]
    val context: Context = LocalContext.current
    // First composition: push the settings once
    LaunchedEffect(Unit) { settings.push() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { SmallTopAppBar(title = "BSBForPiliPlus · ${tab.title}") },
        bottomBar = {
            NavigationBar {
                // Items follow enum order, so the index written on click is the same one used to
                // look up tab above.
                Tab.entries.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = selected == i,
                        onClick = { selected = i },
                        icon = t.icon,
                        label = t.title,
                    )
                }
            }
        },
    ) { innerPadding: PaddingValues ->
        when (tab) {
            // This when is exhaustive over Tab, so adding an entry requires a matching page branch
            // here.
            Tab.SKIP -> SkipPage(settings, innerPadding)
            Tab.CATEGORIES -> CategoriesPage(settings, innerPadding)
            Tab.RULES -> RulesPage(settings, innerPadding)
            Tab.SETTINGS -> SettingsPage(settings, innerPadding)
        }
    }
}
