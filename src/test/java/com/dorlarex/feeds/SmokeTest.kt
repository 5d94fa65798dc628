package com.dorlarex.feeds

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        assertEquals("com.dorlarex.feeds", RuntimeEnvironment.getApplication().packageName)
    }
}
