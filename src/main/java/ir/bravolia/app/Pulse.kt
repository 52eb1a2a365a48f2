package ir.bravolia.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulse — native background notifications for the Android wrapper.
 *
 * A periodic WorkManager job polls the site's `GET /api/mobile/pulse` endpoint
 * (cookie-authenticated off the shared WebView cookie jar) and posts any
 * undelivered in-app notifications as real system notifications. Seen ids are
 * remembered locally so each item notifies exactly once.
 *
 * State + posting config are kept in a small SharedPreferences store.
 */
object Pulse {

    private const val PREFS = "koodakan_pulse"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_INTERVAL = "intervalMinutes"
    private const val KEY_LAST_RUN_AT = "lastRunAt"
    private const val KEY_LAST_RESULT = "lastResult"
    private const val KEY_SEEN_IDS = "shownIds"

    const val DEFAULT_INTERVAL_MINUTES = 30
    const val MIN_INTERVAL_MINUTES = 15

    const val CHANNEL_REMINDERS = "reminders"
    const val CHANNEL_INBOX = "inbox"

    /** Largest accepted `/api/mobile/pulse` response body; bigger ones are refused. */
    private const val MAX_RESPONSE_BYTES = 256 * 1024

    /**
     * Both connect and read timeouts, on every poll request. `HttpURLConnection`
     * defaults to `0` (= "block indefinitely") for both.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 15_000

    const val WORK_NAME = "koodakan-pulse"

    /** Serializes [run] passes. */
    private val runLock = Any()

    data class State(
        val enabled: Boolean,
        val intervalMinutes: Int,
        val lastRunAt: String?,
        val lastResult: String?
    )

    data class Outcome(val ok: Boolean, val shown: Int, val error: String? = null)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * With nothing stored, polling counts as enabled at 30 minutes.
     */
    fun state(context: Context): State {
        val sp = prefs(context)
        return State(
            enabled = sp.getBoolean(KEY_ENABLED, true),
            intervalMinutes = sp.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_MINUTES),
            lastRunAt = sp.getString(KEY_LAST_RUN_AT, null),
            lastResult = sp.getString(KEY_LAST_RESULT, null)
        )
    }

    /** Persist a new config and reconcile the periodic job with it. */
    fun configure(context: Context, enabled: Boolean, intervalMinutes: Int?): State {
        val current = state(context)
        // A null interval keeps the stored one. Values below 15 are raised to 15, WorkManager's
        // minimum periodic interval, so 5 is stored as 15.
        val interval = (intervalMinutes ?: current.intervalMinutes)
            .coerceAtLeast(MIN_INTERVAL_MINUTES)
        prefs(context).edit {
            putBoolean(KEY_ENABLED, enabled)
            putInt(KEY_INTERVAL, interval)
        }
        // UPDATE replaces an existing request so a changed interval takes effect. When enabled is
        // false, schedule cancels the job instead.
        schedule(context, ExistingPeriodicWorkPolicy.UPDATE)
        return state(context)
    }

    /**
     * Register (or cancel) the periodic poll to match the current config.
     * `KEEP` leaves an already-running schedule untouched; `UPDATE` re-applies
     * a changed interval — used after [configure].
     *
     * The config is re-read from [state] at the moment of the call, so the
     * schedule always reflects what is actually persisted right now.
     */
    fun schedule(context: Context, policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP) {
        val s = state(context)
        val wm = WorkManager.getInstance(context)
        if (!s.enabled) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        val request = PeriodicWorkRequest.Builder(
            PulseWorker::class.java, s.intervalMinutes.toLong(), TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // The unique name keeps a single periodic job. Repeated calls with KEEP leave the first
        // one in place.
        wm.enqueueUniquePeriodicWork(WORK_NAME, policy, request)
    }

    /**
     * One fetch-and-notify pass. Runs on a background thread (the worker's).
     * Every exception is folded into an [Outcome] + the recorded lastResult.
     *
     * Wrapped in [runLock] so the write of [KEY_LAST_RUN_AT]/[KEY_LAST_RESULT]
     * below can't interleave with a second concurrent `run`.
     */
    fun run(context: Context): Outcome = synchronized(runLock) {
        val outcome = try {
            fetchAndNotify(context)
        } catch (e: Exception) {
            // Only the exception class name is kept, such as "error:SocketTimeoutException", so
            // lastResult stays short.
            Outcome(false, 0, "error:" + e.javaClass.simpleName)
        }
        prefs(context).edit {
            putString(KEY_LAST_RUN_AT, isoNow())
            // lastResult is the error text if one is set, otherwise "ok:N". A run that returns
            // notifications-disabled is recorded as that text, even though ok is true.
            putString(KEY_LAST_RESULT, outcome.error ?: "ok:${outcome.shown}")
        }
        outcome
    }

    private fun fetchAndNotify(context: Context): Outcome {
        val appUrl = KoodakanEnv.appUrl(context)
        val cookie = CookieManager.getInstance().getCookie(appUrl)
        // Without a WebView cookie no request is made. This reports the same result as a 401.
        if (cookie.isNullOrBlank()) return Outcome(false, 0, "unauthenticated")

        val conn = (URL(appUrl + "/api/mobile/pulse").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // A 3xx response is not followed. It ends as "http-3xx", and the cookie goes only to
            // appUrl.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cookie", cookie)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Koodakan-App", "android/${BuildConfig.VERSION_CODE}")
            setRequestProperty("User-Agent", KoodakanEnv.USER_AGENT_SUFFIX)
        }
        try {
            val code = conn.responseCode
            if (code == 401) return Outcome(false, 0, "unauthenticated")
            if (code != 200) return Outcome(false, 0, "http-$code")

            // A body over 262144 bytes (256 * 1024) ends the pass with error:too-large and posts
            // nothing.
            val text = conn.inputStream.use { stream ->
                val bytes = stream.readBytes()
                if (bytes.size > MAX_RESPONSE_BYTES) {
                    return Outcome(false, 0, "error:too-large")
                }
                String(bytes, Charsets.UTF_8)
            }
            // A missing "notifications" key counts as empty. A non-JSON body throws JSONException,
            // which run records as an error.
            val notifications = JSONObject(text).optJSONArray("notifications") ?: JSONArray()
            // Returning here first means an empty poll never reports the permission state.
            if (notifications.length() == 0) return Outcome(true, 0)

            if (!canPostNotifications(context)) {
                // Seen ids are left unchanged here. Items still returned after permission is
                // granted are posted then.
                return Outcome(true, 0, "notifications-disabled")
            }
            // On API 26+ a channel must exist before posting to it.
            ensureChannels(context)

            val seen = loadSeenIds(context)
            var shown = 0
            for (i in 0 until notifications.length()) {
                val n = notifications.optJSONObject(i) ?: continue
                val id = n.optString("id")
                // Items without an id are skipped. An id repeated within one response posts once,
                // because it is added to seen below.
                if (id.isEmpty() || seen.contains(id)) continue
                post(context, appUrl, id, n)
                // If post throws, the loop stops and seen is not saved. Items posted earlier in
                // this pass are posted again on the next run.
                seen.add(id)
                shown++
            }
            // Prefs are written only when something new was posted.
            if (shown > 0) saveSeenIds(context, seen)
            return Outcome(true, shown)
        } finally {
            conn.disconnect()
        }
    }

    private fun post(context: Context, appUrl: String, id: String, n: JSONObject) {
        // Any channel value other than "inbox", including a missing one, goes to reminders.
        val channel = if (n.optString("channel") == CHANNEL_INBOX) CHANNEL_INBOX else CHANNEL_REMINDERS
        var url = n.optString("url")
        // Only paths with a single leading "/" are kept. Empty values, absolute URLs and
        // "//"-prefixed values become "/".
        if (!url.startsWith("/") || url.startsWith("//")) url = "/"

        // Tapping the notification opens the deep link inside the app. A stable
        // request code per id keeps PendingIntents from colliding.
        val open = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(appUrl + url),
            context,
            MainActivity::class.java
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is required from API 31, where every PendingIntent must declare its
        // mutability.
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = n.optString("title")
        val body = n.optString("body")
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_koodakan)
            .setColor(ContextCompat.getColor(context, R.color.koodakan_navy))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(if (channel == CHANNEL_REMINDERS) NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(
                if (channel == CHANNEL_REMINDERS) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )

        try {
            // The id is used as the tag with a fixed id of 0. Each server id gets its own slot,
            // and re-posting the same id replaces it.
            NotificationManagerCompat.from(context).notify(id, 0, builder.build())
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted (checked before this, but guard anyway).
        }
    }

    private fun canPostNotifications(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, only the
        // app-level switch applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // getSystemService can return null, in which case no channels are created.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_REMINDERS,
                    context.getString(R.string.channel_reminders),
                    NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                    CHANNEL_INBOX,
                    context.getString(R.string.channel_inbox),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        )
    }

    /**
     * Past 300 ids the oldest are dropped. A dropped id that the server still returns would notify
     * again.
     */
    private const val MAX_SEEN_IDS = 300

    private fun loadSeenIds(context: Context): LinkedHashSet<String> {
        val raw = prefs(context).getString(KEY_SEEN_IDS, null) ?: return LinkedHashSet()
        // A corrupt stored value starts from an empty set instead of failing the run.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val set = LinkedHashSet<String>()
        for (i in 0 until arr.length()) set.add(arr.optString(i))
        return set
    }

    private fun saveSeenIds(context: Context, ids: LinkedHashSet<String>) {
        // Keep only the most recent ids so the store can't grow without bound.
        val recent = ids.toList().takeLast(MAX_SEEN_IDS)
        prefs(context).edit { putString(KEY_SEEN_IDS, JSONArray(recent).toString()) }
    }

    private fun isoNow(): String {
        // Gives UTC ISO-8601 with milliseconds and a literal Z.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}
