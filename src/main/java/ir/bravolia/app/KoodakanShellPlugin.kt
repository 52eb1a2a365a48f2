/*
 * Exposes native helpers to the web layer as Capacitor plugin methods: build and install details,
 * opening http/https links in an external browser, and control of the periodic Pulse task.
 * Immediate Pulse runs go through one background thread, so they stay off the calling thread and
 * queue one after another. Configure and state calls run inline. The executor is shut down when
 * the plugin is destroyed.
 */
package ir.bravolia.app

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Build
import androidx.webkit.WebViewCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import java.util.concurrent.Executors

@CapacitorPlugin(name = "KoodakanShell")
class KoodakanShellPlugin : Plugin() {

    /**
     * With a single thread, overlapping pulseNow calls are serialized, and each call is resolved
     * only after its own Pulse.run returns.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** مشخصات بیلد + موتور WebView + مبدأ نصب. */
    @PluginMethod
    fun getInfo(call: PluginCall) {
        call.resolve(
            JSObject().apply {
                put("platform", "android")
                put("versionCode", BuildConfig.VERSION_CODE)
                put("versionName", BuildConfig.VERSION_NAME)
                put("buildType", BuildConfig.BUILD_TYPE)
                put("appUrl", KoodakanEnv.appUrl(context))
                // Missing values are sent as JSON null, so the key stays present rather than being
                // omitted.
                put("installer", installerPackage() ?: JSONObject.NULL)
                val webView = WebViewCompat.getCurrentWebViewPackage(context)
                put("webView", webView?.versionName ?: JSONObject.NULL)
                put("webViewPackage", webView?.packageName ?: JSONObject.NULL)
            }
        )
    }

    /** «باز کردن در مرورگر» — فقط نشانی با پروتکل http/https. */
    @PluginMethod
    fun openExternal(call: PluginCall) {
        val url = call.getString("url")?.let(Uri::parse)
        // A missing url, or any other scheme such as file or intent, is rejected before any intent
        // is built.
        if (url == null || (url.scheme != "https" && url.scheme != "http")) {
            call.reject("url باید http یا https باشد")
            return
        }
        try {
            // مرورگر پیش‌فرض، وگرنه نخستین مرورگر نصب‌شده.
            context.startActivity(ExternalBrowser.intentFor(context, url))
            call.resolve()
        } catch (e: ActivityNotFoundException) {
            call.reject("مرورگری برای باز کردن نشانی پیدا نشد", e)
        }
    }

    /** اجرای فوری Pulse روی رشتهٔ پس‌زمینه. */
    @PluginMethod
    fun pulseNow(call: PluginCall) {
        // The application context is captured before switching threads, and the call is resolved
        // from the executor thread.
        val appContext = context.applicationContext
        executor.execute {
            val outcome = Pulse.run(appContext)
            call.resolve(
                JSObject().apply {
                    put("ok", outcome.ok)
                    put("shown", outcome.shown)
                    outcome.error?.let { put("error", it) }
                }
            )
        }
    }

    /** روشن/خاموش کردن تماس دوره‌ای و تنظیم بازهٔ آن. */
    @PluginMethod
    fun configurePulse(call: PluginCall) {
        // A missing enabled flag rejects the call. intervalMinutes may be null and is passed to
        // Pulse.configure as is.
        val enabled = call.getBoolean("enabled") ?: run {
            call.reject("enabled لازم است")
            return
        }
        val appContext = context.applicationContext
        val state = Pulse.configure(appContext, enabled, call.getInt("intervalMinutes"))
        call.resolve(stateToJs(state))
    }

    /** وضعیت فعلی تماس دوره‌ای. */
    @PluginMethod
    fun getPulseState(call: PluginCall) {
        call.resolve(stateToJs(Pulse.state(context.applicationContext)))
    }

    /**
     * After shutdown, already queued runs still finish, but the executor accepts no new tasks.
     */
    override fun handleOnDestroy() {
        executor.shutdown()
        super.handleOnDestroy()
    }

    private fun stateToJs(state: Pulse.State): JSObject =
        JSObject().apply {
            put("enabled", state.enabled)
            put("intervalMinutes", state.intervalMinutes)
            put("lastRunAt", state.lastRunAt ?: JSONObject.NULL)
            put("lastResult", state.lastResult ?: JSONObject.NULL)
        }

    /**
     * Uses getInstallSourceInfo on API 30 and above, and the deprecated getInstallerPackageName
     * below that. Any exception produces null.
     */
    private fun installerPackage(): String? = runCatching {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
}
