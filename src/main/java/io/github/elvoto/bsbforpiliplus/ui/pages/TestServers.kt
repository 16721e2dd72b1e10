/*
 * Runs probeServers on the IO dispatcher, then posts its report and clears the busy flag back on
 * the caller's context.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.runtime.MutableState

import io.github.elvoto.bsbforpiliplus.ui.data.Settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probe the configured servers off the main thread, post the result, clear the busy flag. */
internal suspend fun testServers(settings: Settings, result: MutableState<String>, testing: MutableState<Boolean>) {
    val report = withContext(Dispatchers.IO) { probeServers(settings.servers()) }
    // The report is set before the flag is cleared, so observers see it by the time the busy state
    // ends.
    result.value = report
    testing.value = false
}
