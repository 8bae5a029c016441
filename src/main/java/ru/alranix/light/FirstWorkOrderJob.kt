package ru.alranix.light

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the first work-order sync as a scheduled job, giving each start its own cancellation flag
 * that onStopJob sets.
 */
class FirstWorkOrderJob : JobService() {
    private var stopped = AtomicBoolean(false)

    override fun onStartJob(params: JobParameters): Boolean {
        val cancellation = AtomicBoolean(false)
        // A fresh flag per start means a stop signals only the current run, and an earlier run's
        // late callback still sees its own flag.
        stopped = cancellation
        FirstWorkOrderSync.run(
            applicationContext,
            { cancellation.get() },
            { needReschedule -> if (!cancellation.get()) jobFinished(params, needReschedule) },
        )
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped.set(true)
        return true
    }
}
