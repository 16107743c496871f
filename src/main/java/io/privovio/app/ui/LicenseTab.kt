/*
 * Builds the licence screen into a given LinearLayout and keeps its answers in fields, so a later
 * fill shows them again. fill creates the views, stores them in views and starts a background
 * thread that loads the request code, licence status and trial state. Each background job posts
 * back through ui, which drops the block once the activity is destroyed, sets the fields and calls
 * update. update is the one place that copies those fields into the current views. The activity
 * must pass picker and file-access results to result, using PICK_LICENSE and FILE_ACCESS.
 */
package io.privovio.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.privovio.app.R
import io.privovio.app.i18n.L
import io.privovio.app.licensing.InstallationIdentity
import io.privovio.app.licensing.LicenseContact
import io.privovio.app.licensing.LicenseFormat
import io.privovio.app.licensing.PurchaseClient
import io.privovio.app.licensing.PurchaseException
import io.privovio.app.licensing.PurchaseFileStore
import io.privovio.app.licensing.PurchaseFlow
import io.privovio.app.licensing.PurchaseOutcome
import io.privovio.app.licensing.PurchasePolicy
import io.privovio.app.licensing.TrialAccess
import io.privovio.app.licensing.readBounded

/**
 * The LICENSE tab: the trial, the purchase through the vendor's server, manual activation with
 * the request code and a licence file, and the support contact. The activity keeps one per
 * screen, so the last answers survive a rebuild of the tab; file, key and network work runs off
 * the main thread and lands in the views of the latest fill.
 */
internal class LicenseTab(private val activity: Activity) {
    /**
     * One instance serves every background job here: the request code, the licence check, the
     * purchase flow and licence import.
     */
    val identity = InstallationIdentity(activity)
    /**
     * Null means not yet known. update then shows checking_access, and the trial button stays
     * hidden because trial?.allowed != false is true for null.
     */
    private var trial: TrialAccess.State? = null
    private var licensed = false
    /**
     * Null until loaded or when creation failed; copy, share and the contact button's clipboard
     * step skip it then.
     */
    private var code: String? = null
    /**
     * What the code view shows: the request code, or the code_creation_failed text.
     */
    private var codeText = ""
    /**
     * An empty purchase or activation text hides its view through show.
     */
    private var purchase = ""
    private var activation = ""
    /**
     * Views of the latest fill only, so background results land in the newest layout. While this
     * is null, update returns early.
     */
    private var views: Views? = null

    private class Views(
        val access: TextView,
        val start: Button,
        val purchase: TextView,
        val code: TextView,
        val activation: TextView,
    )

    /**
     * Adds three cards (trial, purchase, manual activation) after a title, then refreshes them
     * from the fields and in the background.
     */
    fun fill(content: LinearLayout) {
        val context = content.context
        content.addView(DriveUi.title(context, L.text(R.string.ui_license_title)))
        val access = DriveUi.heading(context, "")
        val start = DriveUi.button(context, L.text(R.string.ui_main_trial), primary = true) { startTrial() }
        content.section {
            addView(access)
            addView(DriveUi.hint(context, L.text(R.string.ui_license_access_gate)))
            addView(DriveUi.space(context, 12))
            addView(start)
        }
        val purchaseView = DriveUi.hint(context, "")
        content.section {
            addView(DriveUi.heading(context, L.text(R.string.ui_license_product)))
            addView(DriveUi.hint(context, L.text(R.string.purchase_help)))
            addView(purchaseView)
            addView(DriveUi.space(context, 12))
            addView(DriveUi.button(context, L.text(R.string.purchase_buy), primary = true) { purchase(buy = true) })
            addView(DriveUi.space(context, 8))
            addView(DriveUi.button(context, L.text(R.string.purchase_check)) { purchase(buy = false) })
        }
        val codeView = DriveUi.text(context, "", size = 14f).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        val activationView = DriveUi.hint(context, "")
        content.section {
            addView(DriveUi.heading(context, L.text(R.string.ui_license_manual)))
            addView(DriveUi.hint(context, L.text(R.string.license_steps)))
            addView(DriveUi.space(context, 12))
            addView(DriveUi.hint(context, L.text(R.string.activation_code)))
            addView(codeView)
            addView(activationView)
            // Each label–action pair becomes a spaced button, in this order.
            listOf<Pair<Int, () -> Unit>>(
                R.string.copy_code to { code?.let { copy(it) } },
                R.string.share_code to { code?.let(::share) },
                R.string.import_license to ::pickLicense,
                R.string.telegram_contact to {
                    // The support chat can't be prefilled, so the message and code wait on the
                    // clipboard.
                    code?.let { copy(LicenseContact.MESSAGE + "\n" + it) }
                    // Opens the contact even when no code exists, with the clipboard left
                    // unchanged.
                    LicenseContact.open(activity)
                },
            ).forEach { (label, action) ->
                addView(DriveUi.space(context, 8))
                addView(DriveUi.button(context, L.text(label)) { action() })
            }
        }
        views = Views(access, start, purchaseView, codeView, activationView)
        /**
         * Shows the values kept from an earlier fill at once, before the background refresh below
         * replaces them.
         */
        update()
        background {
            // Only request-code creation is guarded: its failure becomes null, which selects
            // code_creation_failed below.
            val request = runCatching { identity.requestCode() }.getOrNull()
            val isLicensed = identity.isLicensed()
            val state = TrialAccess.status(activity)
            // Fields are written only on the main thread, inside ui.
            ui {
                trial = state
                licensed = isLicensed
                code = request
                codeText = request ?: L.text(R.string.code_creation_failed)
                update()
            }
        }
    }

    /** An https://vendor.example/activate link shows this tab through [show] and checks the purchase. */
    fun activationLink(intent: Intent?, show: () -> Unit) {
        // Any other intent, including a null one, is ignored; an activation link shows the tab and
        // then only checks, never starts a purchase.
        if (!PurchasePolicy.isActivationLink(intent?.dataString)) return
        show()
        purchase(buy = false)
    }

    /** Takes back what the tab started: the licence file picker and the file-access requests. */
    fun result(requestCode: Int, picked: Uri?) {
        // Other request codes are ignored, and a cancelled picker (null Uri) does nothing.
        when (requestCode) {
            PICK_LICENSE -> picked?.let(::import)
            // Retries the trial only if access is now granted; a refusal leaves the screen as it
            // was.
            FILE_ACCESS -> if (TrialAccess.hasPermission(activity)) startTrial()
        }
    }

    private fun update() {
        val views = views ?: return
        // An active licence takes precedence over any trial message.
        views.access.text = if (licensed) {
            L.text(R.string.license_active)
        } else {
            trial?.message ?: L.text(R.string.checking_access)
        }
        // The button appears only when not licensed and the trial is known to be refused: null or
        // allowed gives GONE, allowed == false gives VISIBLE.
        views.start.visibility = if (licensed || trial?.allowed != false) View.GONE else View.VISIBLE
        views.purchase.show(purchase)
        views.code.text = codeText
        views.activation.show(activation)
    }

    private fun TextView.show(value: String) {
        text = value
        visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun startTrial() {
        // Without file access the trial is not attempted; the FILE_ACCESS result brings control
        // back here.
        if (!TrialAccess.hasPermission(activity)) {
            askFileAccess()
            return
        }
        // Clearing trial shows checking_access and hides the button while startOrRestore runs.
        trial = null
        update()
        background {
            val state = TrialAccess.startOrRestore(activity)
            ui {
                trial = state
                update()
            }
        }
    }

    /** API 30+ grants all-files access only on the system's settings screen; older phones ask at runtime. */
    private fun askFileAccess() {
        // R is API 30, where all-files access is granted on a settings screen rather than through
        // a runtime prompt.
        val all = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        AlertDialog.Builder(activity)
            .setTitle(L.text(R.string.files_required))
            .setMessage(L.text(if (all) R.string.all_files_explanation else R.string.files_explanation))
            .setPositiveButton(L.text(R.string.grant_file_access)) { _, _ ->
                if (all) {
                    // Both branches use FILE_ACCESS so that the grant can resume startTrial.
                    activity.startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.fromParts("package", activity.packageName, null),
                        ),
                        FILE_ACCESS,
                    )
                } else {
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        FILE_ACCESS,
                    )
                }
            }
            .setNegativeButton(L.text(R.string.close), null)
            .show()
    }

    private fun purchase(buy: Boolean) {
        // The waiting text shows at once; the outcome replaces it when the background job posts.
        purchase = L.text(if (buy) R.string.purchase_preparing else R.string.purchase_checking)
        update()
        background {
            // Set only by a Checkout outcome, and opened on the main thread after the text update.
            var checkout: String? = null
            val message = try {
                // A new flow is built for each button press or link.
                val flow = PurchaseFlow(PurchaseFileStore(activity), PurchaseClient(), identity)
                when (val outcome = if (buy) flow.buy() else flow.check()) {
                    is PurchaseOutcome.Checkout -> {
                        checkout = outcome.url
                        L.text(R.string.purchase_ready)
                    }
                    PurchaseOutcome.Activated -> L.text(R.string.purchase_activated)
                    PurchaseOutcome.WaitingPayment -> L.text(R.string.purchase_waiting)
                    PurchaseOutcome.IssuingLicense -> L.text(R.string.purchase_issuing)
                    PurchaseOutcome.Refunded -> L.text(R.string.purchase_refunded)
                    PurchaseOutcome.NoPurchase -> L.text(R.string.purchase_not_found)
                }
            } catch (error: PurchaseException) {
                L.text(
                    when (error.reason) {
                        PurchaseException.Reason.NETWORK -> R.string.purchase_network_error
                        PurchaseException.Reason.UNAVAILABLE -> R.string.purchase_unavailable
                        // Authorization and response failures share one message.
                        PurchaseException.Reason.AUTHORIZATION,
                        PurchaseException.Reason.RESPONSE,
                        -> R.string.purchase_check_error
                        PurchaseException.Reason.ACTIVATION -> R.string.purchase_activation_error
                        PurchaseException.Reason.STORAGE -> R.string.purchase_storage_error
                        PurchaseException.Reason.CLOCK -> R.string.check_phone_clock
                    },
                )
            } catch (_: Exception) {
                // Anything else comes from the installation key.
                L.text(R.string.purchase_key_error)
            }
            // Read after the flow, so an Activated outcome shows the licence as active.
            val isLicensed = identity.isLicensed()
            ui {
                purchase = message
                licensed = isLicensed
                update()
                // After the text above, so that purchase_browser_unavailable stays shown.
                checkout?.let(::openCheckout)
            }
        }
    }

    private fun openCheckout(url: String) {
        try {
            // When no app handles the URL, purchase_ready is replaced by
            // purchase_browser_unavailable.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            purchase = L.text(R.string.purchase_browser_unavailable)
            update()
        }
    }

    private fun pickLicense() {
        try {
            // Any MIME type is offered; the file's content is checked only when importLicense
            // reads it.
            activity.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                PICK_LICENSE,
            )
        } catch (_: ActivityNotFoundException) {
            toast(L.text(R.string.purchase_picker_unavailable))
        }
    }

    private fun import(uri: Uri) {
        background {
            val message = try {
                // One byte past the limit lets LicenseFormat report an oversized file.
                val bytes = requireNotNull(activity.contentResolver.openInputStream(uri)).use {
                    it.readBounded(LicenseFormat.MAX_BYTES + 1)
                }
                identity.importLicense(bytes)
                L.text(R.string.activation_success)
            } catch (error: Exception) {
                // The exception's own message is shown; license_rejected covers exceptions without
                // one.
                error.message ?: L.text(R.string.license_rejected)
            }
            // Read after the import, so a successful import shows the licence as active.
            val isLicensed = identity.isLicensed()
            ui {
                activation = message
                licensed = isLicensed
                update()
            }
        }
    }

    private fun copy(text: String) {
        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(L.text(R.string.activation_code), text))
        toast(L.text(R.string.code_copied))
    }

    private fun share(code: String) {
        // Sends the same message-plus-code text that the contact button puts on the clipboard.
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, LicenseContact.MESSAGE + "\n" + code),
                L.text(R.string.share_code),
            ),
        )
    }

    private fun LinearLayout.section(body: LinearLayout.() -> Unit) {
        // A spacer before each card separates the sections.
        addView(DriveUi.space(context))
        addView(DriveUi.card(context, body))
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    /**
     * Each job runs on its own new thread, so concurrent jobs can finish in any order.
     */
    private fun background(work: () -> Unit) = Thread(work, "qd-license").start()

    /**
     * Blocks posted after the activity is destroyed are dropped, so their results are lost.
     */
    private fun ui(block: () -> Unit) = activity.runOnUiThread { if (!activity.isDestroyed) block() }

    companion object {
        /**
         * Both request codes come back through result.
         */
        const val PICK_LICENSE = 9101
        const val FILE_ACCESS = 9102
    }
}
