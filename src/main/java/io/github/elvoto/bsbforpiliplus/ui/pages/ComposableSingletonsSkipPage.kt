/*
 * Holds the skip page's only shared composable, a list item calling SpacerLine(4), built once so
 * it is reused.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.elvoto.bsbforpiliplus.ui.SpacerLine

/** Shared composable lambdas of the skip page. */
internal object ComposableSingletonsSkipPage {

    internal val endSpacer: @Composable (LazyItemScope.() -> Unit) = {
        SpacerLine(4)
    }
}
