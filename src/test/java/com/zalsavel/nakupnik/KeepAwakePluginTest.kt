/*
 * Turns the screen-on flag on through the KeepAwake plugin's set call, then checks that a call
 * without on clears FLAG_KEEP_SCREEN_ON from the window.
 */
package com.zalsavel.nakupnik

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.junit.Assert.assertEquals
import org.junit.Test

class KeepAwakePluginTest : BridgeTest() {
    @Test
    fun onSetsTheFlagAndMissingOnClearsIt() {
        resolve("KeepAwake", "set", """{"on":true}""")
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        resolve("KeepAwake", "set")
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }
}
