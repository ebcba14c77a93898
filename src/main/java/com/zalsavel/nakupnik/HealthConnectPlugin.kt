/*
 * Exposes Health Connect to the Capacitor web layer. Each data method first checks for Android 8+
 * and an "available" status from HealthConnectImpl, then runs the read in a coroutine and maps
 * exceptions to stable reject codes. Permission requests go through startActivityForResult and
 * return in onPermissionsResult, which re-queries the grant state instead of reading the activity
 * result. The install and settings methods try intents in order and resolve on the first one that
 * starts, while a single coroutine scope serves every read and is cancelled on destroy.
 */
package com.zalsavel.nakupnik

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Capacitor-facade nad Health Connectem. Veškerá čítací logika žije v
 * [HealthConnectImpl] — tady jen lifecycle, coroutine scope a mapování na
 * Capacitor volání. Pluginové chyby mají stabilní `code`. resolve/reject
 * běží na main threadě.
 */
@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed read from cancelling the others, and Dispatchers.Main starts
     * each coroutine on the main thread, where resolve and reject are then called.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun handleOnDestroy() {
        // Cancelling ends in-flight reads; because launchRead rethrows CancellationException,
        // those calls receive neither resolve nor reject.
        scope.cancel()
    }

    private fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Below Android 8 this returns "unsupported" without calling HealthConnectImpl at all.
     */
    private fun status(): String =
        if (!supported()) "unsupported" else HealthConnectImpl.status(context)

    /** True = Health Connect je k dispozici a běží na Android 8+. Jinak reáguje
     *  sám a false vrací. */
    private fun ready(call: PluginCall): Boolean {
        if (!supported()) {
            call.reject("Health Connect needs Android 8+", "HC_UNSUPPORTED")
            return false
        }
        // Any status string other than "available" is rejected here, so callers never reach
        // HealthConnectImpl reads in that state.
        if (HealthConnectImpl.status(context) != "available") {
            call.reject("Health Connect is not available", "HC_NOT_AVAILABLE")
            return false
        }
        return true
    }

    private fun launchRead(call: PluginCall, block: suspend () -> JSObject) {
        scope.launch {
            try {
                call.resolve(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: HealthConnectImpl.BadDate) {
                call.reject("Invalid date or range (max 62 days)", "HC_BAD_DATE")
            } catch (e: SecurityException) {
                call.reject("Permission missing", "HC_NO_PERMISSION")
            } catch (e: Exception) {
                call.reject("Cannot read Health Connect", "HC_READ_FAILED")
            }
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // getStatus never rejects: any failure during the status lookup is reported as
        // "unsupported".
        val s = try {
            status()
        } catch (e: Exception) {
            "unsupported"
        }
        call.resolve(JSObject().put("status", s))
    }

    @PluginMethod
    fun hasPermissions(call: PluginCall) {
        if (!ready(call)) return
        launchRead(call) { JSObject().put("granted", HealthConnectImpl.hasPermissions(context)) }
    }

    @PluginMethod
    fun askPermissions(call: PluginCall) {
        if (!ready(call)) return
        try {
            // The string must match the name of the @ActivityCallback method below, or the result
            // is not delivered to it.
            startActivityForResult(call, HealthConnectImpl.permissionIntent(context), "onPermissionsResult")
        } catch (e: Exception) {
            call.reject("Cannot open the permission dialog", "HC_NO_UI")
        }
    }

    @ActivityCallback
    private fun onPermissionsResult(call: PluginCall?, result: ActivityResult) {
        // The ActivityResult is ignored; the grant state is read fresh, so a dismissed dialog
        // still resolves with the current granted value.
        if (call == null || !ready(call)) return
        // resolve { granted } v launchRead — volá call.resolve z MAIN.
        launchRead(call) { JSObject().put("granted", HealthConnectImpl.hasPermissions(context)) }
    }

    @PluginMethod
    fun readDay(call: PluginCall) {
        if (!ready(call)) return
        // A missing "date" passes through as null, and HealthConnectImpl decides whether it raises
        // BadDate, which becomes HC_BAD_DATE.
        val date = call.getString("date")
        launchRead(call) { HealthConnectImpl.readDay(context, date) }
    }

    @PluginMethod
    fun readRange(call: PluginCall) {
        if (!ready(call)) return
        val from = call.getString("from")
        val to = call.getString("to")
        launchRead(call) { HealthConnectImpl.readRange(context, from, to) }
    }

    @PluginMethod
    fun openInstallPage(call: PluginCall) {
        // „Nainstalovat“ — přímý market odkaz (Play Store app), Play URL jako záloha
        val candidates = listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$HC_PACKAGE&url=healthconnect%3A%2F%2Fonboarding")),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$HC_PACKAGE"))
        )
        // Only ActivityNotFoundException moves on to the next candidate; any other exception
        // propagates out of this method.
        for (intent in candidates) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                call.resolve()
                return
            } catch (e: ActivityNotFoundException) {
                // zkus další
            }
        }
        call.reject("No app can open Google Play", "HC_NO_UI")
    }

    /**
     * Otevře systémové nastavení Health Connectu (správa zdrojů a oprávnění).
     * Zkouší akci po akci, dokud jedna nevyskočí.
     */
    @PluginMethod
    fun openSettings(call: PluginCall) {
        val attempts = listOf(
            // stránka nastavení Health Connectu
            Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"),
            // systémový modul Health Connect — domovská stránka nastavení
            Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"),
            // záloha: správa oprávnění konkrétní aplikace
            Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
        )
        // Unlike openInstallPage, any Exception, such as a SecurityException, advances to the next
        // intent.
        for (intent in attempts) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                call.resolve()
                return
            } catch (_: Exception) {
                // zkus další možnost
            }
        }
        call.reject("Health Connect settings cannot be opened", "HC_NO_UI")
    }

    companion object {
        /**
         * The Health Connect app package used in both store links.
         */
        private const val HC_PACKAGE = "com.google.android.apps.healthdata"
    }
}
