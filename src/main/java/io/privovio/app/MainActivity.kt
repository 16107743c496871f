/*
 * The app's main screen. It builds one of four tabs into DriveShell's content area on each
 * navigate, and it starts the USB link through the router once access (a trial or a licence) is
 * confirmed. AppState and AppLanguage observers post rebuilds to the main thread, and while the
 * CONNECTION tab is shown a link change either rewrites the detail line in place or rebuilds the
 * tab. An accessory from an attach intent is parked in `attached` and is handed to startUsb only
 * when the Bluetooth permission flow reaches its connect step, which onResume and the prompt
 * callbacks drive. Access is read on a worker thread and cached, so a tab can first build without
 * it and is rebuilt when the read changes the answer.
 */
package io.privovio.app

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.privovio.app.auto.AaDiagnostics
import io.privovio.app.auto.AaMicrophoneService
import io.privovio.app.auto.AaPreviewActivity
import io.privovio.app.connection.BluetoothStatusDiagnostics
import io.privovio.app.connection.CheryBluetoothPermissionFlow
import io.privovio.app.connection.ConnectionDiagnostics
import io.privovio.app.connection.HeadUnitRouting
import io.privovio.app.connection.PowerTelemetry
import io.privovio.app.connection.QdConnectionService
import io.privovio.app.connection.ServiceLifecycleDiagnostics
import io.privovio.app.connection.UsbAccessoryMatches
import io.privovio.app.connection.UsbBackendLease
import io.privovio.app.connection.UsbBackendOwnership
import io.privovio.app.connection.UsbBackendRouter
import io.privovio.app.connection.UsbStartDispatch
import io.privovio.app.connection.accessory
import io.privovio.app.connection.carbit.CarbitConnectionService
import io.privovio.app.connection.carbit.CarbitDiagnostics
import io.privovio.app.diagnostics.FatalCrashDiagnostics
import io.privovio.app.i18n.AppLanguage
import io.privovio.app.i18n.L
import io.privovio.app.i18n.LocalizedActivity
import io.privovio.app.i18n.UiMessage
import io.privovio.app.input.SteeringKeyDiagnostics
import io.privovio.app.input.SteeringKeyService
import io.privovio.app.licensing.TrialAccess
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
 * The launcher screen: DriveShell's four tabs, each filled by its own builder below.
 */
class MainActivity : LocalizedActivity() {
    /**
     * Assigned in onCreate before the first navigate; every tab builder writes into its content.
     */
    private lateinit var shell: DriveShell
    /**
     * Volatile because linkChanged reads it on whatever thread AppState notifies from, while
     * navigate writes it on the main thread.
     */
    @Volatile private var tab = DriveTab.CONNECTION
    /**
     * Every rebuild is posted here, so views are only touched on the main thread; onDestroy drops
     * whatever is still queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Rebuilds whichever tab is current when it runs, not the one current when it was posted.
     */
    private val refresh = Runnable { navigate(tab) }
    private val license by lazy { LicenseTab(this) }
    private val usb by lazy { getSystemService(UsbManager::class.java) }
    private val settings by lazy { DriveSettings(this) }
    /**
     * Both router callbacks clear `routing`: beforeUsbStart runs just before a dispatch, and
     * usbFailed receives the failure text.
     */
    private val router by lazy { UsbBackendRouter(this, ::beforeUsbStart, ::usbFailed) }
    private val chery = CheryBluetoothPermissionFlow()
    /** The attached accessory waiting behind the Bluetooth prompt. */
    private var attached: UsbAccessory? = null
    /** A router start still waiting for the previous owner; the router keeps no public flag. */
    private var routing = false
    /**
     * Set in onResume and cleared in onPause; the permission flow uses it to know whether the
     * activity is in front.
     */
    private var foreground = false
    /** Null until the first read: the trial's files and the installation key are read off the main thread. */
    private var access: Boolean? = null

    // AppState and AppLanguage call observers on any thread; one pending rebuild is enough.
    private val changed: () -> Unit = {
        handler.removeCallbacks(refresh)
        handler.post(refresh)
    }
    // Only the CONNECTION tab shows the link; rebuilding another tab for every sent frame would keep
    // scrolling it back to the top (and the LICENSE tab would reread its files each time).
    private val linkChanged: () -> Unit = {
        if (tab == DriveTab.CONNECTION) {
            // Removing before posting folds a burst of link changes into one pending run.
            handler.removeCallbacks(linkRefresh)
            handler.post(linkRefresh)
        }
    }
    /** The link the CONNECTION tab was built from, less its counts, and the line showing its detail. */
    private var shownLink: Pair<ConnectionState, UiMessage>? = null
    /**
     * Cleared by every navigate and set only when the CONNECTION tab shows a non-empty detail, so
     * linkRefresh never writes into a view from an older build.
     */
    private var detailLine: TextView? = null
    // A sent frame or a touch changes only the counts, so the detail line is rewritten in place.
    private val linkRefresh = Runnable {
        // The detail text is rewritten in place only if the shown link, counts aside, still
        // matches. Frames going from 10 to 11 clamp to 1 both times, so the pair is equal and only
        // the text changes. Frames going from 0 to 1 change the clamped count, so the tab rebuilds
        // and the stage can move on.
        val link = AppState.connection
        val detail = link.statusDetail.toString()
        val line = detailLine
        // A missing line or an empty detail forces a full rebuild, which is how a detail that
        // first appears gets its own line.
        if (line != null && detail.isNotEmpty() && shownLink == withoutCounts(link)) line.text = detail else navigate(tab)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shell = DriveShell(this, ShowMainNavigate(this))
        setContentView(shell.root)
        // Both observers are removed in onDestroy; only the link observer is filtered by tab.
        AppState.observe(linkChanged)
        AppLanguage.observe(changed)
        // Below API 33 a language change recreates the activity; it comes back on the same tab.
        navigate(savedInstanceState?.getString(TAB)?.let(DriveTab::valueOf) ?: DriveTab.CONNECTION)
        // A recreated activity already handled its link and its accessory.
        if (savedInstanceState == null) {
            // The callback opens the LICENSE tab; whether the intent holds anything to activate is
            // decided by LicenseTab.
            license.activationLink(intent) { navigate(DriveTab.LICENSE) }
            if (intent?.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED) {
                // The accessory is only parked here. The start waits for cheryStep to reach
                // CONNECT_USB, which is first asked for in onResume.
                attached = intent.accessory()
                if (attached != null) chery.connectUsb()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        // An attach in hand starts through the prompt; only otherwise does a cable already in count.
        val inventory = usb.accessoryList?.firstOrNull(usb::hasPermission)?.takeIf { attached == null }
        // Runs before the access read; with the permission settled it may hand the parked
        // accessory to startUsb.
        cheryStep()
        withAccess { allowed ->
            if (allowed && inventory != null && backend(inventory) == UsbBackendLease.Backend.QDLINK) {
                router.startQdLinkIfIdle(inventory)
            }
        }
    }

    /**
     * Cleared before super, so a prompt step asked for during the pause already sees the activity
     * as not in front.
     */
    override fun onPause() {
        foreground = false
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // LicenseTab receives the returned Uri only on RESULT_OK and null otherwise, so it can
        // close its request either way.
        license.result(requestCode, data?.data?.takeIf { resultCode == RESULT_OK })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as after a cancelled request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            // The Bluetooth prompt is closed whatever the outcome; bluetoothPromptClosed checks
            // the permission itself.
            BLUETOOTH_REQUEST -> bluetoothPromptClosed()
            MICROPHONE_REQUEST -> if (granted) startMicrophone() else toast(L.text(R.string.microphone_prepare_failed))
            else -> license.result(requestCode, null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate turns this name back into the tab with valueOf.
        outState.putString(TAB, tab.name)
    }

    override fun onDestroy() {
        AppState.removeObserver(linkChanged)
        AppLanguage.removeObserver(changed)
        // Drops the pending refresh, linkRefresh and the delayed microphone refresh; withAccess
        // threads check isDestroyed instead.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Rebuilds the whole tab from scratch: it selects the tab in the shell, empties the content
     * and lets the tab's builder fill it again.
     */
    internal fun navigate(tab: DriveTab) {
        // Coming back from the LICENSE tab, a trial or licence may have just begun.
        if (tab == DriveTab.CONNECTION && this.tab != tab) withAccess {}
        this.tab = tab
        // DriveShell never selects by itself, and select rereads the labels in the current language.
        shell.select(tab)
        shell.clearContent()
        // Reset before building, so linkRefresh cannot write into a line the cleared content no
        // longer holds.
        detailLine = null
        val content = shell.content
        when (tab) {
            DriveTab.CONNECTION -> connectionTab(content)
            DriveTab.SETTINGS -> settingsTab(content)
            DriveTab.LICENSE -> license.fill(content)
            DriveTab.HELP -> helpTab(content)
        }
    }

    private fun connectionTab(content: LinearLayout) {
        val connection = AppState.connection
        // Taken from the same snapshot as the stage, so linkRefresh compares against exactly what
        // is on screen.
        shownLink = withoutCounts(connection)
        // Besides the link flags, the stage is told whether any service holds the link and whether
        // a start is still queued.
        val stage = ConnectionPresentation.stage(
            usbOpen = connection.usbOpen,
            protocolReady = connection.protocolReady,
            videoRequested = connection.videoRequested,
            frames = connection.frames,
            sessionId = connection.sessionId,
            ownerPresent = ownerPresent(),
            startPending = startPending(),
        )
        // The when covers every stage, so a new stage will not compile until it has a heading and
        // a body.
        val (heading, body) = when (stage) {
            ConnectionPresentation.Stage.IDLE -> R.string.ui_main_plug_title to R.string.ui_main_plug_help
            ConnectionPresentation.Stage.STARTING -> R.string.ui_main_opening_title to R.string.ui_main_opening_body
            ConnectionPresentation.Stage.USB -> R.string.ui_main_usb_title to R.string.ui_main_usb_body
            ConnectionPresentation.Stage.READY -> R.string.ui_main_ready_title to R.string.ui_main_ready_body
            ConnectionPresentation.Stage.WAITING_IMAGE -> R.string.ui_main_video_wait_title to R.string.ui_main_video_wait_body
            ConnectionPresentation.Stage.SENDING -> R.string.ui_main_sending_title to R.string.ui_main_sending_body
            ConnectionPresentation.Stage.RELEASING -> R.string.ui_main_closing_title to R.string.ui_main_closing_body
        }
        content.addView(DriveUi.title(this, L.text(R.string.ui_main_connection)))
        // Checks for false, not null, so the licence row appears only after a read found no
        // access, not while the first read runs.
        if (access == false) {
            content.addView(DriveUi.space(this))
            content.addView(
                DriveUi.row(this, L.text(R.string.ui_license_title), L.text(R.string.ui_license_access_gate), DriveIcon.SHIELD) {
                    navigate(DriveTab.LICENSE)
                },
            )
        }
        content.section(L.text(heading), tag = "connection-stage") {
            addView(DriveUi.hint(context, L.text(body)))
            connection.status.toString().takeIf(String::isNotEmpty)?.let { addView(DriveUi.text(context, it, size = 14f)) }
            // Stays null when the detail is empty, which sends the next link change to a full
            // rebuild.
            detailLine = connection.statusDetail.toString().takeIf(String::isNotEmpty)
                ?.let { DriveUi.text(context, it, size = 14f).also(::addView) }
            // The Android Auto status is part of shownLink, so any change to it rebuilds the tab
            // instead of patching the line.
            AppState.autoStatus.toString().takeIf(String::isNotEmpty)?.let { addView(DriveUi.hint(context, L.text(R.string.ui_main_aa_state, it))) }
            // Offered whenever any accessory is listed; retryUsb then looks for one the app may
            // open, or toasts.
            if (!usb.accessoryList.isNullOrEmpty()) {
                addView(DriveUi.space(context, 12))
                addView(DriveUi.button(context, L.text(R.string.ui_main_retry_qd), primary = true) { retryUsb() })
            }
            // Stop clears `routing` first so startPending reads false, stops the router, then
            // rebuilds so the stage reflects it.
            if (stage != ConnectionPresentation.Stage.IDLE) {
                addView(DriveUi.space(context, 8))
                addView(DriveUi.button(context, L.text(R.string.ui_main_stop)) {
                    routing = false
                    router.stop()
                    changed()
                })
            }
        }
        content.section(L.text(R.string.ui_main_phone_title)) {
            addView(DriveUi.hint(context, L.text(R.string.ui_main_phone_body)))
            addView(DriveUi.space(context, 12))
            addView(DriveUi.button(context, L.text(R.string.ui_main_phone_test), primary = true, onClick = BuildHomeOpenPhoneTest(this@MainActivity)))
            addView(
                DriveUi.row(
                    context,
                    L.text(R.string.prepare_microphone),
                    L.text(if (AaMicrophoneService.ready) R.string.mic_ready else R.string.mic_not_ready),
                    DriveIcon.MICROPHONE,
                ) {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startMicrophone()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST)
                    }
                },
            )
            addView(DriveUi.hint(context, L.text(R.string.ui_main_mic_hint)))
        }
    }

    /** The stage reads only whether a frame was sent. */
    private fun withoutCounts(link: ConnectionState) =
        link.copy(frames = minOf(link.frames, 1L), statusDetail = UiMessage(), touches = 0L, lastTouch = "") to AppState.autoStatus

    /**
     * Reads access (an active trial or a valid licence) off the main thread and hands it to [then]
     * there; the CONNECTION tab shows the way to the LICENSE tab while it is missing.
     */
    private fun withAccess(then: (Boolean) -> Unit) {
        // Each call starts its own thread; when two overlap, whichever finishes last decides
        // `access`.
        Thread({
            // The licence is checked only when the trial does not allow access, because of the
            // short-circuit.
            val allowed = TrialAccess.status(this).allowed || license.identity.isLicensed()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // The first read always differs from null, so it rebuilds the CONNECTION tab once
                // access is known.
                if (access != allowed && tab == DriveTab.CONNECTION) changed()
                access = allowed
                then(allowed)
            }
        }, "qd-access").start()
    }

    /**
     * The choice combines the head-unit setting with the accessory's manufacturer and model.
     */
    private fun backend(accessory: UsbAccessory): UsbBackendLease.Backend =
        HeadUnitRouting.select(settings.headUnitSystem, accessory.manufacturer, accessory.model)

    /**
     * Either flag counts: `routing` covers the gap between router.start and its callbacks, the
     * dispatch check covers starts already queued there.
     */
    private fun startPending() = routing || UsbStartDispatch.hasPending()

    /** A live service holds the link even before it takes the lease or after it gave it back. */
    private fun ownerPresent() = UsbBackendOwnership.lease.activeBackend() != null ||
        QdConnectionService.getInstance() != null || CarbitConnectionService.getInstance() != null

    private fun startUsb(accessory: UsbAccessory, allowRetry: Boolean = false) {
        withAccess { allowed ->
            if (!allowed) {
                toast(L.text(R.string.license_required_usb))
                return@withAccess
            }
            // Set before the start so the stage shows the start as pending; beforeUsbStart,
            // usbFailed and the stop button clear it.
            routing = true
            // The accessory is looked up again once the previous owner has gone; a cable pulled meanwhile fails.
            router.start(accessory, backend(accessory), allowRetry) { previous ->
                usb.accessoryList?.firstOrNull { UsbAccessoryMatches.same(it, previous) }
            }
            changed()
        }
    }

    /**
     * Only this path allows a retry, and it uses any accessory the app may already open rather
     * than the parked one.
     */
    private fun retryUsb() {
        val accessory = usb.accessoryList?.firstOrNull(usb::hasPermission)
        if (accessory == null) toast(L.text(R.string.usb_missing)) else startUsb(accessory, allowRetry = true)
    }

    /** The router's foreground helpers, run just before a dispatch: the microphone service may only start from the front. */
    private fun beforeUsbStart(): Boolean {
        // The dispatch is under way, so the router's own state takes over from `routing`.
        routing = false
        // Starts the microphone only if already granted; nothing is requested from the user here.
        // It always returns true.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startMicrophone()
        return true
    }

    private fun usbFailed(message: String) {
        routing = false
        toast(message)
        changed()
    }

    /**
     * The platform may refuse a foreground-service start with a runtime exception; the user then
     * gets a toast and no refresh is scheduled.
     */
    private fun startMicrophone() {
        try {
            startForegroundService(Intent(this, AaMicrophoneService::class.java))
        } catch (_: RuntimeException) {
            toast(L.text(R.string.microphone_prepare_failed))
            return
        }
        // The service turns ready in its own start, which nothing announces; the row is read again then.
        handler.postDelayed(refresh, 500)
    }

    /** Moves the Bluetooth prompt on; a USB start waits behind it while the profile needs the permission. */
    private fun cheryStep() {
        // The flow's next step depends on whether the compatibility setting and SDK need the
        // permission, whether it is granted, and whether the activity is in front.
        val step = chery.next(
            chery = DriveSettings.requiresBluetoothPermission(settings.qdLinkCompatibility, Build.VERSION.SDK_INT),
            permissionGranted = bluetoothGranted(),
            foreground = foreground,
        )
        when (step) {
            // Every way out of the dialog ends in bluetoothPromptClosed: the negative button and
            // cancel call it directly, and the positive button reaches it through the permission
            // result.
            CheryBluetoothPermissionFlow.Step.SHOW_RATIONALE -> AlertDialog.Builder(this)
                .setTitle(bluetoothText(R.string.chery_bluetooth_permission_title, R.string.auto_bluetooth_permission_title))
                .setMessage(bluetoothText(R.string.chery_bluetooth_permission_help, R.string.auto_bluetooth_permission_help))
                .setPositiveButton(L.text(R.string.chery_bluetooth_permission_allow)) { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), BLUETOOTH_REQUEST)
                }
                .setNegativeButton(L.text(R.string.chery_bluetooth_permission_skip)) { _, _ -> bluetoothPromptClosed() }
                .setOnCancelListener { bluetoothPromptClosed() }
                .show()
            // Cleared before startUsb, so a later CONNECT_USB step cannot start the same accessory
            // twice; with nothing parked the step does nothing.
            CheryBluetoothPermissionFlow.Step.CONNECT_USB -> attached?.let {
                attached = null
                startUsb(it)
            }
            CheryBluetoothPermissionFlow.Step.NONE -> Unit
        }
    }

    /**
     * Completes the prompt and steps again, so a parked accessory still starts when the permission
     * was refused.
     */
    private fun bluetoothPromptClosed() {
        chery.complete()
        if (!bluetoothGranted()) {
            toast(bluetoothText(R.string.chery_bluetooth_permission_denied, R.string.auto_bluetooth_permission_denied))
        }
        cheryStep()
    }

    private fun bluetoothGranted() =
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** The automatic profile needs the same permission for its own reason. */
    private fun bluetoothText(chery: Int, auto: Int) = L.text(
        if (settings.qdLinkCompatibility == DriveSettings.QDLINK_COMPATIBILITY_AUTO) auto else chery,
    )

    private fun settingsTab(content: LinearLayout) {
        content.addView(DriveUi.title(this, L.text(R.string.ui_main_settings)))
        content.addView(DriveUi.hint(this, L.text(R.string.ui_main_settings_hint)))
        content.section(L.text(R.string.ui_main_connection)) {
            // Each row writes its setting and rebuilds the tab, so the row shows the new value.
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
            addView(DriveUi.hint(context, L.text(R.string.head_unit_system_help)))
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
            // Every allowed scale becomes an option labelled through the scale_value format.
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
            // The row's label shows the current state; a tap flips it and rebuilds the tab.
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
            addView(DriveUi.hint(context, L.text(R.string.ui_main_qd_only)))
            choice(
                L.text(R.string.ui_main_compatibility),
                DriveIcon.SETTINGS,
                settings.qdLinkCompatibility,
                listOf(
                    DriveSettings.QDLINK_COMPATIBILITY_AUTO to L.text(R.string.qdlink_compatibility_auto),
                    DriveSettings.QDLINK_COMPATIBILITY_STANDARD to L.text(R.string.qdlink_compatibility_standard),
                    DriveSettings.QDLINK_COMPATIBILITY_CHERY to L.text(R.string.qdlink_compatibility_chery),
                ),
            ) {
                // Only choosing this compatibility value opens the permission prompt at once; any
                // other value is just saved.
                settings.qdLinkCompatibility = it
                if (it == DriveSettings.QDLINK_COMPATIBILITY_CHERY) {
                    chery.selectChery()
                    cheryStep()
                }
            }
            addView(DriveUi.hint(context, L.text(R.string.ui_main_compatibility_hint)))
            // The steering option is the other side: if setting Bluetooth status turned it off,
            // the user gets a toast.
            exclusiveToggle(
                L.text(R.string.bluetooth_status_option),
                DriveIcon.BLUETOOTH,
                settings.bluetoothStatus,
                settings::reverseSteeringTracks,
            ) {
                settings.bluetoothStatus = it
                // Only switching on asks for the permission; switching off just saves.
                if (it) {
                    chery.selectBluetoothProfile()
                    cheryStep()
                }
            }
            addView(DriveUi.hint(context, L.text(R.string.bluetooth_status_help)))
        }
        content.section(L.text(R.string.steering_title)) {
            // Mirrors the Bluetooth status row, with the roles of the two settings swapped.
            exclusiveToggle(
                L.text(R.string.steering_option),
                DriveIcon.CAR,
                settings.reverseSteeringTracks,
                settings::bluetoothStatus,
            ) { settings.reverseSteeringTracks = it }
            addView(DriveUi.hint(context, L.text(R.string.steering_help)))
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
                    // Some devices have no accessibility settings screen, which would otherwise
                    // end the activity with an exception.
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
        content.addView(DriveUi.title(this, L.text(R.string.ui_main_help)))
        content.section(L.text(R.string.ui_main_about)) {
            addView(DriveUi.text(context, L.text(R.string.ui_main_about_body), size = 14f))
            addView(DriveUi.hint(context, L.text(R.string.ui_main_version, BuildConfig.VERSION_NAME)))
        }
        content.section(L.text(R.string.ui_main_support)) {
            addView(DriveUi.hint(context, L.text(R.string.ui_main_log_hint)))
            addView(DriveUi.space(context, 12))
            addView(DriveUi.button(context, L.text(R.string.save_log), onClick = BuildHelpSaveLog(this@MainActivity)))
        }
    }

    /** Writes the app log and every diagnostic report to one file in the app's external files. */
    internal fun saveLog() {
        // The name carries the local date and time to the second.
        val name = "qd-drive-log-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt"
        // Some reports read settings and storage, and the directory is created on first use, so
        // all of it runs off the main thread.
        Thread({
            val message = runCatching {
                // The external files directory can be unavailable, in which case the file goes to
                // internal storage.
                val file = File(getExternalFilesDir(null) ?: filesDir, name)
                file.writeText(logText())
                L.text(R.string.log_saved, file.absolutePath)
            }.getOrElse { L.text(R.string.log_save_failed, it.message ?: it.javaClass.simpleName) }
            // The toast is shown on the main thread, after the write has finished or failed.
            runOnUiThread { toast(message) }
        }, "qd-save-log").start()
    }

    private fun logText(): String = buildString {
        // A header with the version name and code comes first, followed by each report under its
        // own heading.
        append("QD Drive ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
        // Reports are collected in this list's order; a new source needs only another heading and
        // function pair.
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
    internal fun openPhoneTest() = withAccess { accessAllowed ->
        val allowed = ConnectionPresentation.previewAllowed(
            accessAllowed = accessAllowed,
            usbOpen = AppState.connection.usbOpen,
            ownerPresent = ownerPresent(),
            startPending = startPending(),
        )
        // The phone test opens only when access is allowed and the link is neither open, held by a
        // service, nor starting.
        if (allowed) {
            startActivity(Intent(this, AaPreviewActivity::class.java))
        } else {
            // Access with a busy link gets the busy message; no access gets the licence message.
            toast(L.text(if (accessAllowed) R.string.ui_main_phone_busy else R.string.license_required_usb))
        }
    }

    /**
     * Each section is a spaced card with a heading; the heading tag stays null unless one is
     * given.
     */
    private fun LinearLayout.section(heading: String, tag: String? = null, body: LinearLayout.() -> Unit) {
        addView(DriveUi.space(context))
        addView(DriveUi.card(context) {
            addView(DriveUi.heading(context, heading).also { it.tag = tag })
            body()
        })
    }

    /**
     * The tap inverts the value captured at build time; this stays right because every tap
     * rebuilds the tab, which captures the new value.
     */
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
        // The other setting is read before set, so the toast fires only when this change is what
        // turned it off.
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
        // When the current value is not among the options this is -1: the row shows no value and
        // the dialog starts with nothing checked.
        val selected = options.indexOfFirst { it.first == current }
        addView(
            DriveUi.row(context, label, options.getOrNull(selected)?.second, icon) {
                // Picking an item closes the dialog, saves the value and rebuilds the tab; Close
                // leaves the setting unchanged.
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
        // The two request codes differ, so onRequestPermissionsResult can route them; any other
        // code goes to LicenseTab.
        const val BLUETOOTH_REQUEST = 9201
        const val MICROPHONE_REQUEST = 9202
    }
}
