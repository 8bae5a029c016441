package ru.alranix.light.notifications

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.atomic.AtomicBoolean

class SupportReplyJob : JobService() {
    private var stopped = AtomicBoolean(false)

    override fun onStartJob(params: JobParameters): Boolean {
        // Cancellation is tracked per start, so stopping an earlier run does not suppress
        // this run's completion.
        val cancelled = AtomicBoolean(false)
        // onStopJob sets only the flag of the run that is currently active.
        stopped = cancelled
        SupportReplies.run(applicationContext, { cancelled.get() }) { retry ->
            if (!cancelled.get()) {
                jobFinished(params, retry)
            }
        }
        // The work finishes asynchronously.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean { stopped.set(true); return true }
}
