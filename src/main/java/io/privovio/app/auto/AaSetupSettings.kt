/*
 * Opens AA-related system settings by trying a list of intents in order and stopping at the first
 * one that starts. The three public entry points differ only in which screens they try before
 * falling back to the general settings screen. Each returns false only when every candidate
 * failed.
 */
package io.privovio.app.auto

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.privovio.app.AppState

/** Opens Android Auto related settings screens, falling back to the general settings screen. */
object AaSetupSettings {
    private const val AA = "com.google.android.projection.gearhead"

    fun notifications(activity: Activity): Boolean = open(
        activity,
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )

    fun androidAuto(activity: Activity): Boolean = open(
        activity,
        Intent().setClassName(AA, "$AA.companion.settings.DefaultSettingsActivity"),
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$AA")),
        Intent(Settings.ACTION_SETTINGS),
    )

    fun appInfo(activity: Activity): Boolean = open(
        activity,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$AA")),
        Intent(Settings.ACTION_SETTINGS),
    )

    /**
     * any short-circuits, so no later intent is launched after one succeeds; exceptions other than
     * the two caught here propagate to the caller.
     */
    private fun open(activity: Activity, vararg options: Intent): Boolean = options.any { intent ->
        try {
            activity.startActivity(intent); true
        } catch (e: ActivityNotFoundException) {
            // The explicit class intent has no action, so its component is logged instead.
            AppState.log("AA settings unavailable: ${intent.action ?: intent.component}; ${e.javaClass.simpleName}"); false
        } catch (e: SecurityException) {
            AppState.log("AA settings denied: ${intent.action ?: intent.component}; ${e.javaClass.simpleName}"); false
        }
    }
}
