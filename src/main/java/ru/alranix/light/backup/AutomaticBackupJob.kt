package ru.alranix.light.backup

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Задание автокопий (id 73051, см. AutomaticBackup.schedule): делает копию каждому аккаунту,
 * которому она положена, и ставит следующее задание — через 15 минут, если что-то не удалось.
 */
class AutomaticBackupJob : JobService() {
    @Volatile
    private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        val context = applicationContext
        AutomaticBackup.executor.execute {
            var failed = false
            BackupPreferences(context).accounts().forEach { account ->
                // perform records a failure itself; here it only asks for a retry.
                if (!stopped) runCatching { AutomaticBackup.perform(context, account, { stopped }) }.onFailure { failed = true }
            }
            try {
                AutomaticBackup.schedule(context, retry = failed || stopped)
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // The run in progress stops at its next check and schedules the next job itself.
        stopped = true
        return false
    }
}
