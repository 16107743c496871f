/*
 * Sends users to support about licensing. MESSAGE is read from the localized strings each time it
 * is accessed. open starts a view intent for a support chat link.
 */
package io.privovio.app.licensing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import io.privovio.app.R
import io.privovio.app.i18n.L

object LicenseContact {
    val MESSAGE: String get() = L.text(R.string.license_contact_message)

    fun open(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")),
            )
        } catch (_: ActivityNotFoundException) {
            // When no installed app handles the link, a long toast asks the user to open the chat
            // manually.
            Toast.makeText(
                activity,
                L.text(R.string.telegram_open_manually),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
