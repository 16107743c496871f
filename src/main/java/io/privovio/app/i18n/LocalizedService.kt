/*
 * Re-posts a service's notifications in the current app language. localizedNotification stores
 * each builder by id; on a language change the listener hops to the main thread and re-notifies
 * only stored ids that are still active, so dismissed notifications stay gone. onDestroy undoes
 * the onCreate registration and drops any pending re-posts and builders.
 */
package io.privovio.app.i18n

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Handler
import android.os.Looper

/**
 * Service whose still-active notifications are rebuilt when the app language changes.
 */
abstract class LocalizedService : Service() {
    // Registered with AppLanguage in onCreate and removed in onDestroy.
    private val languageHandler = Handler(Looper.getMainLooper())
    private val notifications = linkedMapOf<Int, () -> Notification>()
    private val languageChanged: () -> Unit = {
        languageHandler.post {
            val manager = getSystemService(NotificationManager::class.java)
            val active = manager.activeNotifications.mapTo(mutableSetOf()) { it.id }
            notifications.forEach { (id, build) ->
                if (id in active) manager.notify(id, build())
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLanguage.observe(languageChanged)
    }

    protected fun localizedNotification(id: Int, build: () -> Notification): Notification {
        // Reusing an id replaces its builder, so a later language change rebuilds the newest
        // content for that id.
        notifications[id] = build
        return build()
    }

    override fun onDestroy() {
        AppLanguage.removeObserver(languageChanged)
        languageHandler.removeCallbacksAndMessages(null)
        notifications.clear()
        super.onDestroy()
    }
}
