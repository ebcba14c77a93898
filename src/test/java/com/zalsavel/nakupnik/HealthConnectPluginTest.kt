/*
 * Drives the HealthConnect plugin's status, permission and open calls through the bridge and
 * checks them against Robolectric's package manager and activity shadows. It covers which grants
 * count, the permission request and its result, and which intent each open call starts.
 */
package com.zalsavel.nakupnik

import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HealthConnectPluginTest : BridgeTest() {
    /**
     * Makes the shadow package manager resolve intents matching this one, so the plugin finds
     * something to open.
     */
    private fun canOpen(intent: Intent) =
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo())

    private fun opened(): Intent = shadowOf(activity).nextStartedActivity

    private fun granted() = resolve("HealthConnect", "hasPermissions").getBoolean("granted")

    @Test
    fun getStatusIsAvailable() = assertEquals("available", resolve("HealthConnect", "getStatus").getString("status"))

    @Test
    fun hasPermissionsOnlyWithAllFour() {
        assertFalse(granted())
        // Three of the four are not enough.
        grant(HealthConnectImpl.PERMISSIONS.take(3))
        assertFalse(granted())
        grant(HealthConnectImpl.PERMISSIONS)
        assertTrue(granted())
    }

    @Test
    fun askPermissionsRequestsTheFourAndResolvesWhatTheUserGranted() {
        // The call is only posted and the loopers run so the plugin asks. The grant is then
        // recorded before the result is delivered, with one PERMISSION_GRANTED for each of the
        // four.
        val call = post("HealthConnect", "askPermissions")
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(HealthConnectImpl.PERMISSIONS, request.requestedPermissions.toSet())
        grant(HealthConnectImpl.PERMISSIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(4) { PERMISSION_GRANTED })
        assertTrue(resolved(await(call)).getBoolean("granted"))
    }

    @Test
    fun openInstallPagePrefersThePlayStoreAppThenThePlayPage() {
        // With activity checks on and nothing resolvable, the call rejects with HC_NO_UI. Once the
        // https page resolves it opens that, and once the market link also resolves it opens the
        // market link instead.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("HC_NO_UI", reject("HealthConnect", "openInstallPage"))
        canOpen(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")))
        resolve("HealthConnect", "openInstallPage")
        assertEquals("https", opened().data!!.scheme)
        canOpen(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")))
        resolve("HealthConnect", "openInstallPage")
        assertEquals("market", opened().data!!.scheme)
    }

    @Test
    fun openSettingsTriesEachActionInOrder() {
        shadowOf(activity.application).checkActivities(true)
        assertEquals("HC_NO_UI", reject("HealthConnect", "openSettings"))
        canOpen(Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"))
        resolve("HealthConnect", "openSettings")
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", opened().action)
        // With both actions resolvable the androidx action is opened, so it is tried before
        // HEALTH_HOME_SETTINGS.
        canOpen(Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"))
        resolve("HealthConnect", "openSettings")
        assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", opened().action)
    }
}
