package ir.bravolia.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Periodic background worker driving [Pulse]. All state lives in [Pulse]'s
 * SharedPreferences, so a missed/failed run just means the next tick re-polls.
 * Always reports success.
 */
class PulseWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    /**
     * Pulse.run never throws, since it folds every exception into an Outcome.
     */
    override fun doWork(): Result {
        Pulse.run(applicationContext)
        // The Outcome is ignored, so WorkManager never retries with backoff. The next periodic
        // tick polls again.
        return Result.success()
    }
}
