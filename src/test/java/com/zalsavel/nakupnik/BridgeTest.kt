package com.zalsavel.nakupnik

import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does and calls the plugins as the web layer does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var activity: MainActivity
    private var calls = 0

    @Before
    fun launch() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "124.0" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts the call to the "androidBridge" interface as the web layer does; returns its callbackId. */
    fun post(plugin: String, method: String, options: String = "{}"): String {
        val id = "${++calls}"
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""",
        )
        return id
    }

    /** Runs what the plugin thread, then the main thread have queued. */
    fun idle() {
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the threads until the call's reply goes to window.Capacitor.fromNative. */
    fun await(id: String): JSONObject {
        repeat(200) {
            idle()
            val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript ?: ""
            if (js.contains("\"callbackId\":\"$id\"")) return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
            Thread.sleep(10)
        }
        throw AssertionError("call $id got no reply")
    }

    fun reply(plugin: String, method: String, options: String) = await(post(plugin, method, options))

    /** Grants as the system does when the user allows them. */
    fun grant(permissions: Collection<String>) = permissions.forEach {
        activity.packageManager.grantRuntimePermission(activity.packageName, it, Process.myUserHandle())
    }

    fun resolve(plugin: String, method: String, options: String = "{}"): JSONObject = resolved(reply(plugin, method, options))

    fun resolved(reply: JSONObject): JSONObject =
        reply.also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

    /** The error code of a rejected call. */
    fun reject(plugin: String, method: String, options: String = "{}"): String =
        reply(plugin, method, options).also { assertFalse(it.toString(), it.getBoolean("success")) }.getJSONObject("error").getString("code")
}
