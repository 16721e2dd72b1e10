/*
 * The items that close the pages: room for the navigation bar, and the settings page's note on
 * how the module works and its version (texts in ComposableSingletonsSettingsPage).
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NavigationBarSpacer() = ComposableSingletonsRulesPage.endSpacer(this)

@Composable
fun LazyItemScope.AdaptationNote() = ComposableSingletonsSettingsPage.aboutSection(this)

@Composable
fun LazyItemScope.VersionInfo() = ComposableSingletonsSettingsPage.endSpacer(this)
