package family.mcd.updates

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs one automatic attempt. A requested retry is scheduled by the controller at its own retry
 * deadline, so the work itself always succeeds and WorkManager's backoff does not add a second one.
 */
class AutomaticUpdateWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        if (Updates.controller.runWorker(id.toString()) { isStopped }) Updates.controller.scheduleRetry()
        return Result.success()
    }

    override fun onStopped() = Updates.controller.cancelWorker(id.toString())
}
