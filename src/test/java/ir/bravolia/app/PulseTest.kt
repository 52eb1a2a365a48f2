/*
 * Calls Pulse.run directly against PulseServer and checks what it posts and the Outcome it
 * returns. Each test starts with session s1 set as a cookie and known to the server with no items,
 * and the server is closed afterwards. The notification permission is granted per test through
 * grant, so its absence can be tested too.
 */
package ir.bravolia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Builds one item in the JSON shape the server returns in its notifications array.
 * KoodakanShellPluginTest uses it as well.
 */
fun notification(id: String, title: String, body: String, url: String, channel: String): JSONObject =
    JSONObject().put("id", id).put("title", title).put("body", body).put("url", url).put("channel", channel)

@RunWith(RobolectricTestRunner::class)
class PulseTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = PulseServer()

    @Before
    fun signIn() {
        CookieManager.getInstance().setCookie(PulseServer.URL, PulseServer.COOKIE + "=s1")
        // give with no items still registers s1, so the server answers 200 with an empty list
        // instead of 401.
        server.give("s1")
    }

    @After
    fun stop() = server.close()

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun tappingANotificationOpensItsDeepLinkInTheApp() {
        grant()
        server.give("s1", notification("n1", "کلاس", "امروز", "/classes/7?tab=1", "inbox"))
        assertEquals(Pulse.Outcome(true, 1), Pulse.run(app))

        // Sending the content intent must start MainActivity with VIEW and the item's path joined
        // to PulseServer.URL.
        posted().single().contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(PulseServer.URL + "/classes/7?tab=1", opened.dataString)
    }

    @Test
    fun postingRules() {
        grant()
        server.give(
            "s1",
            notification("away", "a", "b", "https://elsewhere.example/x", "reminders"),
            notification("twice", "a", "b", "//elsewhere.example/x", "other"),
            notification("twice", "a", "b", "/again", "inbox")
        )
        // The id "twice" counts once, so three items give two posts.
        assertEquals(Pulse.Outcome(true, 2), Pulse.run(app))

        val links = posted().map { shadowOf(it.contentIntent).savedIntent.dataString }
        // Links that leave the site's origin, whether absolute or protocol-relative, fall back to
        // the site root.
        assertEquals(listOf(PulseServer.URL + "/", PulseServer.URL + "/"), links)
        // The unknown channel "other" is expected to post on reminders too.
        assertEquals(listOf("reminders", "reminders"), posted().map { it.channelId })
    }

    @Test
    fun refusalsAreRecorded() {
        // No cookie and an unknown session both lead the server to answer 401, and each run
        // reports unauthenticated.
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(Pulse.Outcome(false, 0, "unauthenticated"), Pulse.run(app))
        CookieManager.getInstance().setCookie(PulseServer.URL, PulseServer.COOKIE + "=unknown")
        assertEquals(Pulse.Outcome(false, 0, "unauthenticated"), Pulse.run(app))

        CookieManager.getInstance().setCookie(PulseServer.URL, PulseServer.COOKIE + "=s1")
        // The set status is returned for a known session, so 503 becomes http-503 and is kept as
        // lastResult.
        server.status = 503
        assertEquals(Pulse.Outcome(false, 0, "http-503"), Pulse.run(app))
        assertEquals("http-503", Pulse.state(app).lastResult)
    }

    @Test
    fun withoutPermissionNothingIsPostedUntilGranted() {
        server.give("s1", notification("n1", "a", "b", "/", "inbox"))
        // Without permission the run still counts as ok but posts nothing. n1 is not marked shown,
        // since it posts once permission is granted.
        assertEquals(Pulse.Outcome(true, 0, "notifications-disabled"), Pulse.run(app))
        assertEquals(0, posted().size)

        grant()
        assertEquals(Pulse.Outcome(true, 1), Pulse.run(app))
    }

    @Test
    fun anIntervalUnder15IsStoredAs15() {
        // 5 minutes is raised to 15, both in the stored state and in the work's repeat interval.
        assertEquals(15, Pulse.configure(app, true, 5).intervalMinutes)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Pulse.WORK_NAME).get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
    }
}
