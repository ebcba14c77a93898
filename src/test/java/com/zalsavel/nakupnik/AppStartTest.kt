/*
 * Launches MainActivity through BridgeTest and checks that the bridge holds the Bars, KeepAwake
 * and HealthConnect plugins and that its web view last loaded the local app.
 */
package com.zalsavel.nakupnik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : BridgeTest() {
    @Test
    fun startsTheBridgeWithThePluginsAndTheWebApp() {
        for (plugin in listOf("Bars", "KeepAwake", "HealthConnect")) assertNotNull(plugin, activity.bridge.getPlugin(plugin))
        assertEquals("https://localhost", shadowOf(activity.bridge.webView).lastLoadedUrl)
    }
}
