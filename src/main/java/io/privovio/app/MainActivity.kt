package io.privovio.app

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Toast
import io.privovio.app.auto.AaDiagnostics
import io.privovio.app.auto.AaPreviewActivity
import io.privovio.app.connection.BluetoothStatusDiagnostics
import io.privovio.app.connection.ConnectionDiagnostics
import io.privovio.app.connection.PowerTelemetry
import io.privovio.app.connection.ServiceLifecycleDiagnostics
import io.privovio.app.connection.UsbBackendOwnership
import io.privovio.app.connection.UsbStartDispatch
import io.privovio.app.connection.carbit.CarbitDiagnostics
import io.privovio.app.diagnostics.FatalCrashDiagnostics
import io.privovio.app.i18n.AppLanguage
import io.privovio.app.i18n.L
import io.privovio.app.i18n.LocalizedActivity
import io.privovio.app.input.SteeringKeyDiagnostics
import io.privovio.app.input.SteeringKeyService
import io.privovio.app.media.CodecDiagnostics
import io.privovio.app.ui.ConnectionPresentation
import io.privovio.app.ui.DriveIcon
import io.privovio.app.ui.DriveShell
import io.privovio.app.ui.DriveTab
import io.privovio.app.ui.DriveUi
import io.privovio.app.ui.LicenseTab
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The launcher screen: DriveShell's four tabs, each filled by its own builder below so the
 * CONNECTION and LICENSE issues can fill theirs without touching the others.
 */
class MainActivity : LocalizedActivity() {
    private lateinit var shell: DriveShell
    private var tab = DriveTab.CONNECTION
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { navigate(tab) }
    private val license by lazy { LicenseTab(this) }

    // AppState and AppLanguage call observers on any thread; one pending rebuild is enough.
    private val changed: () -> Unit = {
        handler.removeCallbacks(refresh)
        handler.post(refresh)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shell = DriveShell(this, ShowMainNavigate(this))
        setContentView(shell.root)
        AppState.observe(changed)
        AppLanguage.observe(changed)
        // Below API 33 a language change recreates the activity; it comes back on the same tab.
        navigate(savedInstanceState?.getString(TAB)?.let(DriveTab::valueOf) ?: DriveTab.CONNECTION)
        // A recreated activity already handled its link.
        if (savedInstanceState == null) license.activationLink(intent) { navigate(DriveTab.LICENSE) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        license.result(requestCode, data?.data?.takeIf { resultCode == RESULT_OK })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        license.result(requestCode, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TAB, tab.name)
    }

    override fun onDestroy() {
        AppState.removeObserver(changed)
        AppLanguage.removeObserver(changed)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    internal fun navigate(tab: DriveTab) {
        this.tab = tab
        // DriveShell never selects by itself, and select rereads the labels in the current language.
        shell.select(tab)
        shell.clearContent()
        val content = shell.content
        when (tab) {
            DriveTab.CONNECTION -> connectionTab(content)
            DriveTab.SETTINGS -> settingsTab(content)
            DriveTab.LICENSE -> license.fill(content)
            DriveTab.HELP -> helpTab(content)
        }
    }

    /** Placeholder until the CONNECTION tab's issue lands; the phone test is already reachable. */
    private fun connectionTab(content: LinearLayout) {
        content.addView(title(L.text(R.string.ui_main_connection)))
        content.section(L.text(R.string.ui_main_phone_title)) {
            addView(hint(L.text(R.string.ui_main_phone_body)))
            addView(DriveUi.space(context, 12))
            addView(DriveUi.button(context, L.text(R.string.ui_main_phone_test), primary = true, onClick = BuildHomeOpenPhoneTest(this@MainActivity)))
        }
    }

    private fun settingsTab(content: LinearLayout) {
        val settings = DriveSettings(this)
        content.addView(title(L.text(R.string.ui_main_settings)))
        content.addView(hint(L.text(R.string.ui_main_settings_hint)))
        content.section(L.text(R.string.ui_main_connection)) {
            toggle(L.text(R.string.auto_retry_option), DriveIcon.AUTO_RENEW, settings.reconnect) { settings.reconnect = it }
            choice(
                L.text(R.string.head_unit_system_title),
                DriveIcon.CAR,
                settings.headUnitSystem,
                listOf(
                    DriveSettings.HEAD_UNIT_AUTO to L.text(R.string.head_unit_system_auto),
                    DriveSettings.HEAD_UNIT_QDLINK to L.text(R.string.head_unit_system_qdlink),
                    DriveSettings.HEAD_UNIT_CARBIT to L.text(R.string.head_unit_system_carbit),
                ),
            ) { settings.headUnitSystem = it }
            addView(hint(L.text(R.string.head_unit_system_help)))
        }
        content.section(L.text(R.string.ui_main_image)) {
            choice(
                L.text(R.string.video_quality_option),
                DriveIcon.DISPLAY,
                settings.videoResolution,
                listOf(
                    DriveSettings.VIDEO_RESOLUTION_SD to L.text(R.string.video_quality_sd),
                    DriveSettings.VIDEO_RESOLUTION_HD to L.text(R.string.video_quality_hd),
                    DriveSettings.VIDEO_RESOLUTION_FULL_HD to L.text(R.string.video_quality_full_hd),
                ),
            ) { settings.videoResolution = it }
            choice(
                L.text(R.string.scale_option),
                DriveIcon.TUNE,
                settings.scale,
                DriveSettings.SCALES.map { it to L.text(R.string.scale_value, it) },
            ) { settings.scale = it }
            choice(
                L.text(R.string.ui_main_theme),
                DriveIcon.SUN,
                settings.theme,
                listOf(
                    "auto" to L.text(R.string.theme_auto),
                    "day" to L.text(R.string.theme_day),
                    "night" to L.text(R.string.theme_night),
                ),
            ) { settings.theme = it }
            addView(
                DriveUi.row(
                    context,
                    L.text(if (settings.parkImitation) R.string.park_button_on else R.string.park_button_off),
                    L.text(R.string.parking_warning),
                    DriveIcon.WARNING,
                ) { settings.parkImitation = !settings.parkImitation; navigate(tab) },
            )
        }
        content.section(L.text(R.string.ui_main_qd_profile)) {
            addView(hint(L.text(R.string.ui_main_qd_only)))
            choice(
                L.text(R.string.ui_main_compatibility),
                DriveIcon.SETTINGS,
                settings.qdLinkCompatibility,
                listOf(
                    DriveSettings.QDLINK_COMPATIBILITY_AUTO to L.text(R.string.qdlink_compatibility_auto),
                    DriveSettings.QDLINK_COMPATIBILITY_STANDARD to L.text(R.string.qdlink_compatibility_standard),
                    DriveSettings.QDLINK_COMPATIBILITY_CHERY to L.text(R.string.qdlink_compatibility_chery),
                ),
            ) { settings.qdLinkCompatibility = it }
            addView(hint(L.text(R.string.ui_main_compatibility_hint)))
            exclusiveToggle(
                L.text(R.string.bluetooth_status_option),
                DriveIcon.BLUETOOTH,
                settings.bluetoothStatus,
                settings::reverseSteeringTracks,
            ) { settings.bluetoothStatus = it }
            addView(hint(L.text(R.string.bluetooth_status_help)))
        }
        content.section(L.text(R.string.steering_title)) {
            exclusiveToggle(
                L.text(R.string.steering_option),
                DriveIcon.CAR,
                settings.reverseSteeringTracks,
                settings::bluetoothStatus,
            ) { settings.reverseSteeringTracks = it }
            addView(hint(L.text(R.string.steering_help)))
            // The swap needs SteeringKeyService, which only the user can switch on there.
            addView(
                DriveUi.row(
                    context,
                    L.text(R.string.steering_open_settings),
                    L.text(
                        if (SteeringKeyService.isEnabled(context)) R.string.steering_service_enabled
                        else R.string.steering_service_disabled,
                    ),
                    DriveIcon.EXTERNAL,
                ) {
                    try {
                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    } catch (_: ActivityNotFoundException) {
                        toast(L.text(R.string.steering_settings_unavailable))
                    }
                },
            )
        }
        content.section(L.text(R.string.ui_main_language)) {
            addView(AppLanguage.button(this@MainActivity).apply { tag = "language" })
        }
    }

    private fun helpTab(content: LinearLayout) {
        content.addView(title(L.text(R.string.ui_main_help)))
        content.section(L.text(R.string.ui_main_about)) {
            addView(DriveUi.text(context, L.text(R.string.ui_main_about_body), size = 14f))
            addView(hint(L.text(R.string.ui_main_version, BuildConfig.VERSION_NAME)))
        }
        content.section(L.text(R.string.ui_main_support)) {
            addView(hint(L.text(R.string.ui_main_log_hint)))
            addView(DriveUi.space(context, 12))
            addView(DriveUi.button(context, L.text(R.string.save_log), onClick = BuildHelpSaveLog(this@MainActivity)))
        }
    }

    /** Writes the app log and every diagnostic report to one file in the app's external files. */
    internal fun saveLog() {
        val directory = getExternalFilesDir(null) ?: filesDir
        val name = "qd-drive-log-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt"
        // Some reports read settings and storage, so they are gathered off the main thread.
        Thread({
            val message = runCatching {
                val file = File(directory, name)
                file.writeText(logText())
                L.text(R.string.log_saved, file.absolutePath)
            }.getOrElse { L.text(R.string.log_save_failed, it.message ?: it.javaClass.simpleName) }
            runOnUiThread { toast(message) }
        }, "qd-save-log").start()
    }

    private fun logText(): String = buildString {
        append("QD Drive ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
        listOf(
            "App log" to AppState::logText,
            "FatalCrashDiagnostics" to FatalCrashDiagnostics::report,
            "CodecDiagnostics" to CodecDiagnostics::report,
            "SteeringKeyDiagnostics" to SteeringKeyDiagnostics::report,
            "ConnectionDiagnostics" to ConnectionDiagnostics::report,
            "ServiceLifecycleDiagnostics" to ServiceLifecycleDiagnostics::report,
            "BluetoothStatusDiagnostics" to BluetoothStatusDiagnostics::report,
            "PowerTelemetry" to PowerTelemetry::report,
            "CarbitDiagnostics" to CarbitDiagnostics::report,
            "AaDiagnostics" to AaDiagnostics::report,
        ).forEach { (heading, report) -> append("\n=== $heading ===\n").append(report()).append('\n') }
    }

    /** Opens the phone test when access is granted and nothing holds the USB link. */
    internal fun openPhoneTest() {
        // Access comes from the licensing issue; until it lands nothing grants it.
        val accessAllowed = false
        val connection = AppState.connection
        val allowed = ConnectionPresentation.previewAllowed(
            accessAllowed = accessAllowed,
            usbOpen = connection.usbOpen,
            ownerPresent = UsbBackendOwnership.lease.activeBackend() != null,
            startPending = UsbStartDispatch.hasPending(),
        )
        if (allowed) {
            startActivity(Intent(this, AaPreviewActivity::class.java))
        } else {
            toast(L.text(if (accessAllowed) R.string.ui_main_phone_busy else R.string.license_required_usb))
        }
    }

    private fun title(value: String) = DriveUi.text(this, value, size = 28f, bold = true)

    private fun hint(value: String) = DriveUi.text(this, value, size = 14f, color = DriveUi.MUTED)

    private fun LinearLayout.section(heading: String, body: LinearLayout.() -> Unit) {
        addView(DriveUi.space(context))
        addView(DriveUi.card(context) {
            addView(DriveUi.text(context, heading, size = 20f, bold = true))
            body()
        })
    }

    private fun LinearLayout.toggle(label: String, icon: DriveIcon, value: Boolean, set: (Boolean) -> Unit) {
        addView(
            DriveUi.row(context, label, L.text(if (value) R.string.enabled else R.string.disabled), icon) {
                set(!value)
                navigate(tab)
            },
        )
    }

    /** A toggle whose setter may turn [other] off; the user is told when it did. */
    private fun LinearLayout.exclusiveToggle(
        label: String,
        icon: DriveIcon,
        value: Boolean,
        other: () -> Boolean,
        set: (Boolean) -> Unit,
    ) {
        toggle(label, icon, value) {
            val wasOn = other()
            set(it)
            if (wasOn && !other()) toast(L.text(R.string.bluetooth_modes_exclusive))
        }
    }

    /** A row showing the current value; tapping it offers the values the setting allows. */
    private fun <T> LinearLayout.choice(
        label: String,
        icon: DriveIcon,
        current: T,
        options: List<Pair<T, String>>,
        set: (T) -> Unit,
    ) {
        val selected = options.indexOfFirst { it.first == current }
        addView(
            DriveUi.row(context, label, options.getOrNull(selected)?.second, icon) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(label)
                    .setSingleChoiceItems(options.map { it.second }.toTypedArray(), selected) { dialog, which ->
                        dialog.dismiss()
                        set(options[which].first)
                        navigate(tab)
                    }
                    .setNegativeButton(L.text(R.string.close), null)
                    .show()
            },
        )
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        const val TAB = "tab"
    }
}
