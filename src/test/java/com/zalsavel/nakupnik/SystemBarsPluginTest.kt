/*
 * Calls the Bars plugin's setTheme with light true, then with no options. It checks that each call
 * paints the window background, status bar and navigation bar one color and sets both bars' icon
 * appearance, a missing light counting as dark.
 */
package com.zalsavel.nakupnik

import android.graphics.drawable.ColorDrawable
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Test

class SystemBarsPluginTest : BridgeTest() {
    @Test
    fun lightThemeThenDarkWhenLightIsMissing() {
        resolve("Bars", "setTheme", """{"light":true}""")
        assertBars(0xFFF3F2EF.toInt(), true)
        resolve("Bars", "setTheme")
        assertBars(0xFF111316.toInt(), false)
    }

    private fun assertBars(color: Int, light: Boolean) {
        val window = activity.window
        assertEquals(color, (window.decorView.background as ColorDrawable).color)
        assertEquals(color, window.statusBarColor)
        assertEquals(color, window.navigationBarColor)
        val icons = WindowCompat.getInsetsController(window, window.decorView)
        assertEquals(light, icons.isAppearanceLightStatusBars)
        assertEquals(light, icons.isAppearanceLightNavigationBars)
    }
}
