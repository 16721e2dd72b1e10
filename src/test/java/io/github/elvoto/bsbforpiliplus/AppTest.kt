package io.github.elvoto.bsbforpiliplus

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class AppTest {
    @Test fun startsWithFourTabsAndSwitches() {
        val ui = Ui()
        println(ui.texts())
    }
}
