/*
 * Builds MainActivity with Robolectric and checks start-up. The bridge WebView loads
 * PulseServer.URL with the user-agent suffix appended after a space, and the unique pulse work is
 * enqueued as periodic work that needs a connected network.
 */
package ir.bravolia.app

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsTheSiteAndSchedulesThePulse() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val webView = activity.bridge.webView
        assertEquals(PulseServer.URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" " + KoodakanEnv.USER_AGENT_SUFFIX))
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(Pulse.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // 30 minutes is the same default interval that getPulseState reports when nothing is
        // stored.
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }
}
