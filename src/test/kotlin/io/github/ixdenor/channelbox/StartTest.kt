package io.github.ixdenor.channelbox

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartTest {
    @Test
    fun firstRunShowsTheSetupScreen() {
        val tv = TvScreen.launch()
        tv.waitFor { tv.texts().isNotEmpty() }
        println("TEXTS " + tv.texts())
        tv.snapshot("first-run")
        assertTrue(tv.texts().toString(), tv.texts().isNotEmpty())
    }
}
