/*
 * Starts the app: Core.init stores the Application and opens the profile database before Firebase
 * starts. Then the reminder worker is enqueued under a unique name with KEEP, so if a reminder is
 * still pending at relaunch it stays and no second one is added.
 */
package com.github.shadowsocks

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.github.shadowsocks.utils.AppOpenManager
import com.github.shadowsocks.utils.ReminderWorker
import com.google.firebase.FirebaseApp

class App : Application(), Configuration.Provider {
    companion object {
        lateinit var appOpenManager: AppOpenManager
        /**
         * Lets callers check first, since reading appOpenManager throws until something assigns
         * it.
         */
        val isAppOpenManagerInitialized get() = ::appOpenManager.isInitialized
    }

    override fun onCreate() {
        super.onCreate()
        Core.init(this)
        FirebaseApp.initializeApp(this)
        // The first reminder runs now; each run then schedules the next one for 08:30.
        WorkManager.getInstance(this).enqueueUniqueWork("reminder", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ReminderWorker>().build())
    }

    override fun getWorkManagerConfiguration() =
        Configuration.Builder().setDefaultProcessName(packageName).build()
}
