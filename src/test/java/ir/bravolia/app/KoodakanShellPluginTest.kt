/*
 * Drives the KoodakanShell plugin through the Capacitor bridge as the web page does, against a
 * MainActivity that Robolectric builds for each test, and checks each answer. call posts a JSON
 * message to the androidBridge interface and spins the main looper until the reply carrying its
 * callback id appears. Browser tests register fake VIEW activities in the shadow package manager.
 * Pulse tests give PulseServer notifications for session s1, then set that cookie and the
 * notification permission through signIn before calling.
 */
package ir.bravolia.app

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.webkit.CookieManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.getcapacitor.MessageHandler
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KoodakanShellPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server binds the fixed port 18765 when it is built, so stop must close it after every
     * test or the next test's server could not bind that port.
     */
    private val server = PulseServer()
    private lateinit var activity: MainActivity
    /**
     * Makes callback ids unique per test, so a reply is never confused with an earlier one still
     * held as the last evaluated script.
     */
    private var calls = 0

    @Before
    fun start() {
        // setup() carries the activity through create, start and resume, so the bridge and its
        // WebView exist before any call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.close()

    /** Posts a message to the bridge as the web app does and returns the answer given to fromNative. */
    private fun call(method: String, options: String = "{}"): JSONObject {
        val webView = activity.bridge.webView
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        // Prefix increment: the first call uses cb1, the second cb2.
        val id = "cb" + ++calls
        handler.postMessage("""{"callbackId":"$id","pluginId":"KoodakanShell","methodName":"$method","options":$options}""")
        // Polls at most 1000 rounds with 10 ms sleeps between them, about ten seconds in all, and
        // drains the main looper each round because the answer can arrive after queued work; with
        // no matching script the test fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.contains("\"callbackId\":\"$id\"")) {
                // The reply script wraps the JSON in fromNative(...), so taking what follows
                // "fromNative(" and dropping the closing parenthesis leaves the answer object.
                return JSONObject(js.substringAfter("fromNative(").removeSuffix(")"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $method")
    }

    private fun installBrowsers(vararg packages: String) {
        val pm = shadowOf(app.packageManager)
        for (p in packages) {
            // Each package gets one activity, <package>.Browser, with a filter for VIEW on https
            // with BROWSABLE and DEFAULT, so the package resolves as a browser.
            val component = ComponentName(p, "$p.Browser")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
    }

    private fun signIn() {
        // PulseServer matches this session cookie against the sessions it was given and answers
        // 401 when it finds none.
        CookieManager.getInstance().setCookie(PulseServer.URL, PulseServer.COOKIE + "=s1")
        // Without this permission a pulse posts nothing and reports notifications-disabled, as
        // PulseTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * single() fails the test unless there is exactly one entry for the unique pulse work.
     */
    private fun pulseWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(Pulse.WORK_NAME).get().single()

    @Test
    fun getInfoAnswersTheBuildWebViewAndInstaller() {
        val info = call("getInfo").getJSONObject("data")
        assertEquals("android", info.getString("platform"))
        assertEquals(2, info.getInt("versionCode"))
        assertEquals("1.0.1", info.getString("versionName"))
        assertEquals("release", info.getString("buildType"))
        assertEquals(PulseServer.URL, info.getString("appUrl"))
        assertTrue(info.isNull("installer"))
        // The WebView name and version are the ones HostApplication sets on the shadow WebView
        // package.
        assertEquals("131.0.6778.135", info.getString("webView"))
        assertEquals("com.google.android.webview", info.getString("webViewPackage"))

        // installer is null until an install source is set on the shadow package manager, and
        // after that it reports the installing package.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", call("getInfo").getJSONObject("data").getString("installer"))
    }

    @Test
    fun openExternalOpensTheDefaultBrowser() {
        // Two browsers are installed and none is marked preferred; the started intent is expected
        // to name the first one added.
        installBrowsers("org.browser.first", "org.browser.second")

        assertTrue(call("openExternal", """{"url":"https://news.example/a?b=1"}""").getBoolean("success"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://news.example/a?b=1", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue((intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
        assertEquals("org.browser.first", intent.`package`)
    }

    @Test
    fun openExternalWithoutADefaultTakesTheFirstRealBrowser() {
        // With no default browser set, the system's chooser in "android" resolves.
        installBrowsers("android", app.packageName, "org.browser.second")

        // Of android, this app and org.browser.second, the first two are passed over by the same
        // rule as pickBrowserPackage. An http URL is accepted as well.
        assertTrue(call("openExternal", """{"url":"http://news.example/"}""").getBoolean("success"))
        assertEquals("org.browser.second", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun openExternalRejectsOtherUrlsAndNoBrowser() {
        // An ftp scheme, a value with no scheme and a missing url all get the same error and
        // success false.
        for (options in listOf("""{"url":"ftp://files.example/a"}""", """{"url":"news.example"}""", "{}")) {
            val answer = call("openExternal", options)
            assertFalse(answer.getBoolean("success"))
            assertEquals("url باید http یا https باشد", answer.getJSONObject("error").getString("message"))
        }
        // With checkActivities(true), a start that resolves to nothing throws. With no browsers
        // installed, the call must answer the not-found error and start nothing.
        shadowOf(app).checkActivities(true)
        val answer = call("openExternal", """{"url":"https://news.example/"}""")
        assertEquals("مرورگری برای باز کردن نشانی پیدا نشد", answer.getJSONObject("error").getString("message"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pulseNowPostsEachNewNotificationOnce() {
        server.give(
            "s1",
            notification("n1", "جلسه فردا", "ساعت ده", "/events/1", "reminders"),
            notification("n2", "پیام تازه", "سلام", "/inbox/2", "inbox")
        )
        signIn()

        val first = call("pulseNow").getJSONObject("data")
        assertTrue(first.getBoolean("ok"))
        // shown counts the notifications posted in this run: both items, one on each channel.
        assertEquals(2, first.getInt("shown"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { Triple(it.channelId, it.extras.getString("android.title"), it.extras.getString("android.text")) }
        assertEquals(
            setOf(Triple("reminders", "جلسه فردا", "ساعت ده"), Triple("inbox", "پیام تازه", "سلام")),
            posted.toSet()
        )
        // The server still returns both items, but their ids were already shown, so a second run
        // posts none.
        assertEquals(0, call("pulseNow").getJSONObject("data").getInt("shown"))
    }

    @Test
    fun pulseWorkerRunsThePulseAndSucceeds() {
        server.give("s1", notification("n1", "a", "b", "/", "inbox"))
        signIn()
        // The worker is built directly, outside WorkManager scheduling, so doWork can be called
        // and its result checked at once.
        val worker = TestListenableWorkerBuilder.from(app, PulseWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        val state = call("getPulseState").getJSONObject("data")
        assertFalse(state.isNull("lastRunAt"))
        // The last result is recorded as ok:<number shown>, here ok:1 for the single item.
        assertEquals("ok:1", state.getString("lastResult"))
    }

    @Test
    fun configurePulseStoresAndReschedules() {
        val state = call("configurePulse", """{"enabled":true,"intervalMinutes":60}""").getJSONObject("data")
        assertTrue(state.getBoolean("enabled"))
        assertEquals(60, state.getInt("intervalMinutes"))
        // The stored interval becomes the periodic work's repeat interval: 60 minutes is 3,600,000
        // ms.
        assertEquals(TimeUnit.MINUTES.toMillis(60), pulseWork().periodicityInfo!!.repeatIntervalMillis)

        assertFalse(call("configurePulse", """{"enabled":false}""").getJSONObject("data").getBoolean("enabled"))
        // Disabling cancels the unique work, so its info remains and reads CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, pulseWork().state)

        // enabled is required, so intervalMinutes on its own is refused with an error.
        val rejected = call("configurePulse", """{"intervalMinutes":20}""")
        assertFalse(rejected.getBoolean("success"))
        assertEquals("enabled لازم است", rejected.getJSONObject("error").getString("message"))
    }

    @Test
    fun getPulseStateWithNothingStored() {
        val state = call("getPulseState").getJSONObject("data")
        // With nothing stored, the state defaults to enabled, 30 minutes and no run yet.
        assertTrue(state.getBoolean("enabled"))
        assertEquals(30, state.getInt("intervalMinutes"))
        assertTrue(state.isNull("lastRunAt"))
        assertTrue(state.isNull("lastResult"))
    }
}
