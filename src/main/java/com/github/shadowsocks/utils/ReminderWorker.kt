/*
 * Schedules a worker to run each day at 08:30 local time. Each doWork stores the application
 * context in the companion object and logs its "name" input. Its finally block then calls runAt,
 * unless a retry was flagged, and runAt enqueues the next one-time request. runAt reads that
 * shared context field, so it must be set before runAt runs, or the lateinit access throws.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.net.SocketException
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

class ReminderWorker(private val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {


    override suspend fun doWork(): Result = coroutineScope {
        // runAt takes no parameter and reads this companion field instead.
        context = applicationContext
        val name = inputData.getString("name")
        Timber.d("doWork=$name")
        var reRun = false
        try {
            Result.success()
        } catch (ex: Exception) {
            // runAttemptCount starts at 0, so attempts 0 through 3 may retry; after that the
            // worker reports success so WorkManager stops rescheduling it.
            if (runAttemptCount > 3) {
                Timber.d("runAttemptCount=$runAttemptCount, stop retry")
                return@coroutineScope Result.success() // Stop retrying
            }
            if (ex.cause is SocketException) {
                Timber.e(ex.toString(), ex.message)
                reRun = true
                Result.retry() // Retry up to 3 times
            } else {
                Timber.e(ex)
                Result.failure() // for any other errors
            }
        } finally {
            // When a retry was requested, rescheduling is skipped, so WorkManager's own retry runs
            // the work again instead of a fresh daily request.
            if (reRun) {
                // Retry with delay on error
            } else {
                // Schedule the next run
                runAt()
            }
        }
    }


    companion object {
        private lateinit var context: Context


        @RequiresApi(Build.VERSION_CODES.O)
        fun runAt() {
            val workManager = WorkManager.getInstance(context)
            val run = LocalTime.of(8, 30)
            var now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
            val localTime = now.toLocalTime()
            // At exactly 08:30 or later the target moves to tomorrow; at 07:10 it stays today,
            // giving about 80 minutes.
            if (localTime == run || localTime.isAfter(run)) now = now.plusDays(1)
            val scheduledTime = now.withHour(run.hour).withMinute(run.minute)
            // The delay is measured from the untruncated current time, so it is up to 59 seconds
            // shorter than the whole-minute gap; duration.seconds drops any fraction.
            val duration = Duration.between(LocalDateTime.now(), scheduledTime)
            Timber.d("runAt=${duration.seconds}s")
            val inputData = workDataOf(
                "name" to "Timer 01"
            )
            // schedule work at [date:time]
            val reminderWork = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(duration.seconds, TimeUnit.SECONDS)
                .setInputData(inputData)
                .build()

            // REPLACE cancels any pending "reminder" request, so repeated calls leave a single
            // scheduled run.
            workManager.enqueueUniqueWork(
                "reminder",
                ExistingWorkPolicy.REPLACE,
                reminderWork
            )
        }
    }


}
