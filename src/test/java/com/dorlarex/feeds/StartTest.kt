/*
 * Starts MainActivity as the launcher does and checks the Home rows: the All, Today, Starred and
 * Saved counts, the World folder with its feed beneath it, then the feed in no folder. It also
 * checks the "Updated just now" status and writes a picture of the screen to target/home.png.
 */
package com.dorlarex.feeds

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (README): MainActivity as the launcher starts it; writes target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    // Job 1: Home lists All/Today/Starred/Saved with counts, a folder with its feeds.
    @Test fun startShowsHome() {
        app.ready()
        val now = System.currentTimeMillis()
        assertEquals("15", app.trailing("All"))
        // Today depends on the current time, so the expected count comes from the store's own
        // counts for now.
        assertEquals(app.store.counts(now).today.toString(), app.trailing("Today"))
        assertEquals("0", app.trailing("Starred"))
        assertEquals("0", app.trailing("Saved"))
        // The folder with its count, then its feed beneath it, then the feed in no folder.
        val s = app.shown()
        assertEquals("12", app.trailing("World"))
        assertTrue(s.indexOf("World") < s.indexOf("World News"))
        // All is 15 and World News is 12, so the unfoldered Plain Blog makes up the other 3.
        assertEquals("12", app.trailing("World News"))
        assertTrue(s.indexOf("World News") < s.indexOf("Plain Blog"))
        assertTrue(app.has("Updated just now"))
        app.png(File("target/home.png"))
    }
}
