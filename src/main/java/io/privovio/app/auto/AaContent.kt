/*
 * Decodes an AVC video stream from an AaSession and renders it onto a TextureView, with a waiting
 * panel over the video and, when hosted by AaPreviewActivity, manual recovery buttons. Once the
 * texture surface exists and has a size, reconnect builds a Pipeline and a session. The session
 * feeds units into Pipeline.offer, and Pipeline.decode drains them into a MediaCodec on the single
 * worker thread, rendering each output buffer to the surface. Session, pipeline, retry and UI
 * state is changed only through posts to the main handler, while the pipeline shares counters and
 * flags across threads through atomics and volatiles. Each start calls stop first, and a stopped
 * pipeline must report itself released before the next decoder starts. Any decoder cooldown and
 * the release barrier are honoured by re-polling every 200 ms.
 */
package io.privovio.app.auto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import io.privovio.app.AppState
import io.privovio.app.DriveSettings
import io.privovio.app.R
import io.privovio.app.connection.FrameDeliveryMonitor
import io.privovio.app.connection.RetryPolicy
import io.privovio.app.connection.StableVideoWindow
import io.privovio.app.connection.VideoProgressWatchdog
import io.privovio.app.connection.VideoResourceOwner
import io.privovio.app.connection.VideoResources
import io.privovio.app.connection.VideoSourceReleaseBarrier
import io.privovio.app.connection.VideoSourceReleaseTimeoutException
import io.privovio.app.connection.VirtualDisplayContent
import io.privovio.app.i18n.AppLanguage
import io.privovio.app.i18n.L
import io.privovio.app.i18n.UiMessage
import io.privovio.app.media.CodecDiagnostics
import io.privovio.app.media.CodecFailurePolicy
import io.privovio.app.media.VideoCodecs
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Callers use view, hasVideo, diagnosticState, terminalVideoFailure and close.
 * confirmedParkedPreview is ORed with the park-imitation setting when sensors are chosen, and it
 * is passed to each session as fullyParkedPreview. When decoderFactory is given, it reaches
 * VideoCodecs.startDecoder as overrideFactory.
 */
class AaContent(
    private val context: Context,
    private val confirmedParkedPreview: Boolean = false,
    private val decoderFactory: (() -> MediaCodec)? = null,
) : VirtualDisplayContent {
    /**
     * Assigned to root at the end of init, after the texture and the waiting panel have been
     * stacked into it.
     */
    override val view: View
    private val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
    private val texture = TextureView(context)
    /**
     * A single thread means a new pipeline's decode loop can begin only after the previous decode
     * call has returned and run its finally block. close shuts this executor down, and isReleased
     * waits for that.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "qd-aa-avc") }
    /**
     * All session, pipeline and view state is touched on the main looper. Callbacks arriving from
     * other threads are re-posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val settings = DriveSettings(context)
    private val retries = RetryPolicy()
    private val startupRecovery = AaStartupRecovery()
    /**
     * Non-null only when the context is the preview activity. It enables the recovery buttons, the
     * scrollable waiting panel and the release-barrier checks in reconnect. When it is null, a
     * release timeout or a decoder resource failure becomes fatalVideoFailure instead.
     */
    private val previewActivity = context as? AaPreviewActivity

    /**
     * Volatile because it is read from posted callbacks and from the texture listener, and set by
     * close, which may run off the main thread.
     */
    @Volatile
    private var closed = false
    private val waiting = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 20f
        gravity = Gravity.CENTER
        setPadding(36, 24, 36, 24)
        text = L.text(R.string.aa_waiting)
    }
    private val retryConnectionButton = Button(context).apply {
        tag = "aa-retry-connection"
        isAllCaps = false
        setOnClickListener { retryConnection() }
    }
    private val autoSettingsButton = Button(context).apply {
        tag = "aa-settings"
        isAllCaps = false
        setOnClickListener { openSettings(AaSetupSettings::androidAuto) }
    }
    private val appInfoButton = Button(context).apply {
        tag = "aa-app-info"
        isAllCaps = false
        setOnClickListener { openSettings(AaSetupSettings::appInfo) }
    }
    private val recoveryActions = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = View.GONE
        // Converts 8 dp to pixels. At density 2.0 that gives 16 px between buttons, with 32 px of
        // side and bottom padding.
        val spacing = (8 * resources.displayMetrics.density).toInt()
        setPadding(spacing * 2, 0, spacing * 2, spacing * 2)
        listOf(retryConnectionButton, autoSettingsButton, appInfoButton).forEach { button ->
            addView(
                button,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = spacing },
            )
        }
    }
    /**
     * Only the preview activity gets the scroll panel with the recovery buttons. Elsewhere the
     * bare text view is the panel, and recoveryActions is never attached.
     */
    private val waitingPanel = previewActivity?.let {
        ScrollView(context).apply {
            isFillViewport = true
            setBackgroundColor(Color.BLACK)
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    addView(
                        waiting,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                    addView(
                        recoveryActions,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    } ?: waiting

    /**
     * Pairs the surface texture with a DeferredRelease that wraps releaseTexture. reconnect takes
     * a lease from it for each pipeline, and the destroy callback closes it.
     */
    private data class Target(val texture: SurfaceTexture, val lifetime: DeferredRelease)

    /**
     * Runs on the decode thread inside the measured dequeue step, before each dequeueInputBuffer
     * call.
     */
    internal var beforeDecoderInputForTest: (() -> Unit)? = null

    /**
     * Set when the surface becomes available and cleared when that same surface is destroyed.
     * reconnect does nothing while it is null.
     */
    private var available: Target? = null
    private var session: AaSession? = null
    private var pipeline: Pipeline? = null
    /**
     * The last pipeline that stop closed. reconnect will not start a new decoder until this one's
     * decode finally block has set isReleased, or until the 15 s cleanup deadline passes.
     */
    private var retiringPipeline: Pipeline? = null
    private var sessionStatus: UiMessage = L.message(R.string.aa_waiting)
    private var videoConfig: AaVideoConfig? = null
    /**
     * Holds "stage: exception type: message" from the last decoder error. While it is set, frame
     * updates, stall checks and session-end handling are ignored. reconnect clears it.
     */
    private var decoderError: String? = null
    /**
     * Touches are forwarded only once an ACTION_DOWN has been seen. This stops a gesture that
     * began before a reconnect from sending moves into the new session.
     */
    private var gesture = false
    /**
     * Counts every texture update and is never reset, so the stable-window and progress watchdogs
     * compare cumulative values.
     */
    private var rendered = 0L
    private var lastRendered = 0L
    /**
     * Zero until the first texture update after the decoder has produced output. It makes
     * videoRendered and the first-image event fire once per reconnect.
     */
    private var connectedAt = 0L
    @Volatile private var videoVisible = false
    private var sessionBasicSensors = false
    /**
     * Set only when there is no preview activity, by a release timeout or by a decoder error that
     * carries a cooldown. Callers read it through terminalVideoFailure.
     */
    @Volatile private var fatalVideoFailure: Throwable? = null
    private val healthyVideo = StableVideoWindow()
    private val textureProgress = VideoProgressWatchdog()
    /**
     * decoderReadyAt is the earliest elapsed time a new decoder may start. decoderCooldownMs is
     * the minimum retry delay from the last resource failure. decoderCleanupDeadline bounds the
     * wait for the retiring pipeline.
     */
    private var decoderReadyAt = 0L
    private var decoderCooldownMs = 0L
    private var decoderCleanupDeadline = 0L
    /**
     * The queued re-check from queueDecoderStart, kept so that stop can cancel it.
     */
    private var pendingDecoderStart: Runnable? = null
    /**
     * recoveryAvailable gates the button handlers. manualRecoveryRequired stays set once buttons
     * have been offered, so the next surface layout shows them instead of auto-starting, until a
     * reconnect really starts.
     */
    private var recoveryAvailable = false
    private var manualRecoveryRequired = false
    /**
     * Makes close run once even if it is called concurrently from several threads.
     */
    private val closeRequested = AtomicBoolean()
    /**
     * Kept so the text can be re-rendered in the new language when the app language changes.
     */
    private var waitingMessage = sessionStatus
    /**
     * Reposts to the main thread and rechecks closed before touching views. The trailing Unit
     * gives the lambda a () -> Unit type instead of the Boolean returned by post.
     */
    private val languageChanged = {
        main.post {
            if (!closed) {
                waiting.text = waitingMessage.toString()
                translateRecoveryActions()
            }
        }
        Unit
    }
    /**
     * The automatic retry. It reconnects only if the reconnect setting is still on and the current
     * session does not forbid recovery; with no session, `!= false` lets it through.
     */
    private val retry = Runnable {
        if (settings.reconnect && session?.allowsRecovery != false) reconnect(true)
    }

    /**
     * Re-arms itself every second. It stops when there is no pipeline, after close, once a decoder
     * error is recorded, or when it detects a stall. It then calls failStalled, which reports
     * through onError.
     */
    private val videoWatch = object : Runnable {
        override fun run() {
            val current = pipeline ?: return
            if (closed || decoderError != null) return
            // Stalls either inside the pipeline (an overdue codec call, or media input without
            // decoded output) or between decoded frames and texture updates.
            if (current.isStalled() || textureProgress.stalled(current.decoded.get(), rendered)) {
                current.failStalled()
                return
            }
            main.postDelayed(this, 1_000L)
        }
    }

    private val initialStart = Runnable { reconnect() }
    /**
     * A scale change restarts with a fresh retry budget. Turning reconnect off cancels any pending
     * retry and, if the session failed or the decoder errored, offers the manual buttons instead.
     */
    private val preferencesChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "scale") {
            main.post {
                if (!closed) {
                    retries.reset()
                    reconnect()
                }
            }
        }
        if (key == "reconnect" && !settings.reconnect) {
            main.post {
                main.removeCallbacks(retry)
                if (!closed && (session?.hasFailed == true || decoderError != null)) {
                    setRecoveryAvailable(true)
                }
            }
        }
        // Reconnects only while a healthy, recoverable session is running on basic sensors and
        // parking is now on. The new attempt then requests the full sensor set.
        if (key == "aa_park_imitation") {
            main.post {
                val currentSession = session
                if (
                    !closed && settings.parkImitation && sessionBasicSensors &&
                    currentSession != null && !currentSession.isClosed &&
                    !currentSession.hasFailed && currentSession.allowsRecovery &&
                    decoderError == null
                ) {
                    AppState.log("AA: parking enabled; reconnecting with full brake/gear sensor capabilities")
                    reconnect()
                }
            }
        }
    }

    init {
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                if (closed) return
                // Each available surface gets a new Target and lifetime. The previous Target is
                // only replaced, not closed.
                available = Target(surface, DeferredRelease { releaseTexture(surface) })
                CodecDiagnostics.event(
                    "AA",
                    "surface-available",
                    details = "size=${width}x$height; hardware=${texture.isHardwareAccelerated}",
                )
                // Layout may still be settling, so the first start is debounced rather than run
                // here.
                awaitInitialLayout()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                awaitInitialLayout()
            }

            // A surface that is not ours returns true, so TextureView releases it. For ours, the
            // session and pipeline are stopped and the lifetime is closed. Returning false leaves
            // the release to our DeferredRelease callback, which calls releaseTexture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                val target = available
                if (target == null || target.texture !== surface) return true
                CodecDiagnostics.event("AA", "surface-destroyed", details = diagnosticState())
                available = null
                stop()
                target.lifetime.close()
                return false
            }

            // Runs on the main thread. Updates that arrive before the decoder has rendered
            // anything are counted but do not mark video as visible.
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                rendered++
                lastRendered = SystemClock.elapsedRealtime()
                if (decoderError != null || session?.hasFailed == true) return
                if ((pipeline?.decoded?.get() ?: 0L) <= 0L) return
                if (connectedAt == 0L) {
                    connectedAt = lastRendered
                    session?.videoRendered()
                    CodecDiagnostics.event("AA", "first-image", details = diagnosticState())
                }
                videoVisible = true
                // When the stable-video window reports healthy playback, the retry backoff starts
                // over.
                if (healthyVideo.observe(rendered, videoReady = true)) retries.reset()

                // The first real frame hides the panel and the buttons. They are shown again only
                // by stop, an error or a session end.
                setRecoveryAvailable(false)
                waitingPanel.visibility = View.GONE
            }
        }

        // Pointer coordinates are mapped from view pixels into video coordinates by the current
        // AaVideoConfig. Events are consumed even when they are not forwarded.
        texture.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) gesture = true
            val config = videoConfig
            if (!gesture || config == null) return@setOnTouchListener true
            val pointers = (0 until event.pointerCount).map {
                Triple(
                    event.getPointerId(it),
                    config.x(event.getX(it), texture.width),
                    config.y(event.getY(it), texture.height)
                )
            }
            // The range covers the action codes DOWN through POINTER_UP, including MOVE and
            // CANCEL, so hover and scroll actions are not sent. At most 10 pointers are forwarded.
            if (event.actionMasked in MotionEvent.ACTION_DOWN..MotionEvent.ACTION_POINTER_UP && pointers.size in 1..10) {
                session?.touch(event.eventTime, event.actionMasked, event.actionIndex, pointers)
            }
            // Cleared after forwarding, so the UP or CANCEL itself is still sent to the session.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) gesture =
                false
            true
        }
        CodecDiagnostics.initialize(context)
        settings.prefs.registerOnSharedPreferenceChangeListener(preferencesChanged)
        AppLanguage.observe(languageChanged)
        translateRecoveryActions()
        // The texture is added first, so the waiting panel covers it until the first decoded frame
        // hides the panel.
        root.addView(texture, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(waitingPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view = root
    }

    override fun hasVideo() = videoVisible && !closed

    /**
     * True only after close has shut the worker down and the last decode call, with its release
     * steps, has returned.
     */
    override val isReleased: Boolean
        get() = closed && worker.isTerminated

    override fun terminalVideoFailure(): Throwable? = fatalVideoFailure

    private fun setWaiting(message: UiMessage) {
        waitingMessage = message
        waiting.text = message.toString()
    }

    private fun translateRecoveryActions() {
        retryConnectionButton.text = L.text(R.string.aa_retry_connection)
        autoSettingsButton.text = L.text(R.string.open_aa_settings)
        appInfoButton.text = L.text(R.string.aa_app_info)
    }

    /**
     * Buttons appear only in the preview activity and before close. Showing them also sets
     * manualRecoveryRequired, which reconnect clears when a start really proceeds.
     */
    private fun setRecoveryAvailable(available: Boolean) {
        recoveryAvailable = available && previewActivity != null && !closed
        if (recoveryAvailable) manualRecoveryRequired = true
        recoveryActions.visibility = if (recoveryAvailable) View.VISIBLE else View.GONE
    }

    /**
     * Ignored unless buttons are showing, the activity is alive, the USB connection state is not
     * open and the surface has a size. It restarts with a fresh retry budget.
     */
    private fun retryConnection() {
        val activity = previewActivity
        if (
            activity == null || closed || !recoveryAvailable ||
            activity.isFinishing || activity.isDestroyed ||
            AppState.connection.usbOpen || available == null ||
            texture.width <= 0 || texture.height <= 0
        ) {
            return
        }
        setRecoveryAvailable(false)
        retries.reset()
        AppState.log("AA preview: manual retry")
        reconnect()
    }

    /**
     * Navigation returns false when it cannot open the target screen, and the user is then told
     * with a long toast.
     */
    private fun openSettings(navigate: (AaPreviewActivity) -> Boolean) {
        val activity = previewActivity
        if (
            activity == null || closed || !recoveryAvailable ||
            activity.isFinishing || activity.isDestroyed
        ) {
            return
        }
        if (!navigate(activity)) {
            Toast.makeText(context, L.text(R.string.settings_unavailable), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Acts only while nothing is running or queued. Repeated size changes remove and re-post the
     * start, so surface-available followed within 250 ms by a size change gives a single start.
     * After a manual-recovery state, buttons are shown instead.
     */
    private fun awaitInitialLayout() {
        if (closed || session != null || pipeline != null || pendingDecoderStart != null) return
        main.removeCallbacks(initialStart)
        if (manualRecoveryRequired) {
            setRecoveryAvailable(true)
            waitingPanel.visibility = View.VISIBLE
            return
        }
        main.postDelayed(initialStart, 250L)
    }

    /**
     * Re-enters reconnect after 200 ms. If the attempt was automatic and reconnect has since been
     * switched off, buttons are offered instead. stop, called at the top of reconnect, cancels any
     * earlier queued start.
     */
    private fun queueDecoderStart(automatic: Boolean) {
        val scheduledStart = Runnable {
            if (closed) return@Runnable
            if (automatic && !settings.reconnect) {
                setRecoveryAvailable(true)
            } else {
                reconnect(automatic)
            }
        }
        pendingDecoderStart = scheduledStart
        main.postDelayed(scheduledStart, 200L)
    }

    /**
     * Starts a fresh session and pipeline. It first tears down the current ones, then waits on the
     * release barrier, the retiring pipeline and the decoder cooldown, re-polling through
     * queueDecoderStart. automatic is passed through those re-polls.
     */
    private fun reconnect(automatic: Boolean = false) {
        val surfaceTarget = available ?: return
        if (closed || texture.width <= 0 || texture.height <= 0) return
        // Closes the current session and moves its pipeline to retiringPipeline before the checks
        // below examine it.
        stop()
        val now = SystemClock.elapsedRealtime()
        if (previewActivity != null) {
            // Only the preview activity waits for other video sources to release. WAITING
            // re-polls, and TIMED_OUT stops and offers manual recovery.
            when (VideoResources.releases.state()) {
                VideoSourceReleaseBarrier.State.WAITING -> {
                    queueDecoderStart(automatic)
                    return
                }

                VideoSourceReleaseBarrier.State.TIMED_OUT -> {
                    sessionStatus = L.message(R.string.video_release_timeout)
                    setWaiting(sessionStatus)
                    setRecoveryAvailable(true)
                    return
                }

                else -> Unit
            }
        }
        retiringPipeline?.let {
            if (!it.isReleased) {
                // The deadline is fixed at the first check. A first check at 1000 ms gives 16000
                // ms, and 200 ms re-polls continue until then.
                if (decoderCleanupDeadline == 0L) {
                    decoderCleanupDeadline = now + 15_000L
                }
                if (now >= decoderCleanupDeadline) {
                    sessionStatus = L.message(R.string.video_release_timeout)
                    if (previewActivity == null) {
                        fatalVideoFailure = VideoSourceReleaseTimeoutException()
                    }
                    setWaiting(sessionStatus)
                    AppState.setAutoStatus(sessionStatus)
                    setRecoveryAvailable(true)
                    return
                }
                queueDecoderStart(automatic)
                return
            }
            // Once released, the cooldown from the last resource failure is applied once. For
            // example, at 20000 ms with a 3000 ms cooldown, decoderReadyAt becomes at least 23000.
            retiringPipeline = null
            decoderCleanupDeadline = 0L
            decoderReadyAt = maxOf(
                decoderReadyAt,
                now + decoderCooldownMs,
            )
            decoderCooldownMs = 0L
        }
        if (now < decoderReadyAt) {
            queueDecoderStart(automatic)
            return
        }
        // Cleared only here, once the start passes every wait, so an aborted attempt keeps the
        // manual-recovery state.
        manualRecoveryRequired = false
        connectedAt = 0L
        val config = AaVideoConfig.forQuality(
            texture.width, texture.height, settings.scale,
            settings.videoResolution, startupRecovery.limitTo720p,
        )
        // The startup recovery may force basic sensors or 720p after earlier early failures.
        // Otherwise parking needs the full sensors.
        val basicSensors = startupRecovery.effectiveBasicSensors(
            confirmedParkedPreview || settings.parkImitation,
        )
        videoConfig = config
        AppState.log("AA display ${texture.width}x${texture.height} -> ${config.description()}; videoResolution=${settings.videoResolution}p")
        decoderError = null
        waitingPanel.visibility = View.VISIBLE
        sessionStatus = L.message(R.string.aa_connecting)
        setWaiting(sessionStatus)

        // Each pipeline gets its own Surface and lease. Both are released in that pipeline's
        // decode finally block, not here.
        val output = Surface(surfaceTarget.texture)
        val lease = surfaceTarget.lifetime.acquire()
        val decoderPipeline = Pipeline(
            surface = output,
            targetLease = lease,
            videoConfig = config,
            decoderFactory = decoderFactory,
            beforeDecoderInput = beforeDecoderInputForTest,
            onReady = {
                main.post {
                    // The session starts only after the decoder is running. The surface identity
                    // check ignores readiness from a pipeline that has since been replaced.
                    if (
                        !closed && pipeline?.let {
                            it.surface === output && it.active
                        } == true
                    ) {
                        session?.start()
                    }
                }
            },
            onError = { error ->
                main.post {
                    // Errors from a replaced pipeline are dropped by comparing its surface with
                    // the current one.
                    if (closed || pipeline?.surface !== output) return@post
                    videoVisible = false
                    val stage = pipeline?.stage.toString()
                    val type = error.javaClass.simpleName
                    val detail = error.message ?: L.text(R.string.driver_no_details)
                    decoderError = "$stage: $type: $detail"
                    val status = L.message(R.string.aa_decoder_error, decoderError.toString())
                    setWaiting(status)
                    waitingPanel.visibility = View.VISIBLE
                    sessionStatus = status
                    // A resource failure sets the cooldown that the next reconnect applies once
                    // the pipeline is released. Without a preview activity, a cooldown makes the
                    // failure fatal for the caller.
                    val resourceFailure = CodecFailurePolicy.resourceFailure(error)
                    decoderCooldownMs = resourceFailure?.minimumRetryDelayMs ?: 0L
                    if (previewActivity == null && decoderCooldownMs > 0L) {
                        fatalVideoFailure = error
                    }
                    session?.close()
                    pipeline?.close()
                    AppState.log(status.toString())
                    AppState.setAutoStatus(status)
                    var retryHandled = false
                    if (fatalVideoFailure == null && settings.reconnect &&
                        session?.allowsRecovery != false
                    ) {
                        // nextDelay returns null once the budget is spent, which leads to the
                        // exhausted message. The delay is shown in whole seconds, so 2500 ms reads
                        // as 2.
                        retries.nextDelay()?.let {
                            retryHandled = true
                            setWaiting(L.message(R.string.aa_retry_in, status, it / 1000))
                            main.removeCallbacks(retry)
                            main.postDelayed(retry, it)
                        } ?: setWaiting(L.message(R.string.aa_retry_exhausted, status))
                    }

                    // Buttons are offered only when no automatic retry was scheduled.
                    setRecoveryAvailable(!retryHandled)
                }
            },
        )
        pipeline = decoderPipeline
        // Declared ahead so the callbacks can compare session identity with the instance being
        // built.
        lateinit var activeSession: AaSession

        activeSession = AaSession(
            context = context,
            config = config,
            onStatus = { _ ->
                main.post {
                    if (!closed && session === activeSession) {
                        sessionStatus = activeSession.currentStatus
                        setWaiting(sessionStatus)

                        if (activeSession.hasFailed) {
                            videoVisible = false
                            waitingPanel.visibility = View.VISIBLE
                        }
                    }
                }
            },
            onVideo = decoderPipeline::offer,
            onEnd = { recoverable ->
                main.post {
                    // A session end after a decoder error is ignored, because onError has already
                    // closed the session and handled recovery.
                    if (closed || session !== activeSession || decoderError != null) return@post
                    videoVisible = false
                    decoderPipeline.close()
                    main.removeCallbacks(videoWatch)
                    var retryHandled = false
                    if (recoverable && settings.reconnect) {
                        // Reports whether the next attempt was reduced, to basic sensors or to
                        // 720p, based on how early this session ended.
                        val reduced = startupRecovery.onFailure(
                            earlyEof = activeSession.endedBeforeVideo,
                            config = config,
                            beforeMediaOpen = activeSession.endedBeforeMediaOpen,
                            requireParkingSensors = confirmedParkedPreview || settings.parkImitation,
                        )
                        if (reduced) {
                            val imitation = startupRecovery.effectiveBasicSensors(settings.parkImitation)
                            AppState.log(
                                if (imitation)
                                    "AA: repeated early EOF before media; next attempt uses basic sensors (night/driving status)"
                                else
                                    "AA: ранний обрыв Full HD; однократный переход на 720p для этого экрана",
                            )
                        }
                        videoVisible = false
                        retries.nextDelay()?.let {
                            retryHandled = true
                            setWaiting(L.message(R.string.aa_retry_in, sessionStatus, it / 1000))
                            waitingPanel.visibility = View.VISIBLE
                            AppState.log("AA: восстановление через ${it / 1000} с")
                            main.postDelayed(retry, it)
                        } ?: run {
                            setWaiting(L.message(R.string.aa_retry_exhausted, sessionStatus))
                            AppState.log("AA: лимит автоповторов исчерпан")
                        }
                    }

                    setRecoveryAvailable(!retryHandled)
                }
            },
            basicSensors = basicSensors,
            fullyParkedPreview = confirmedParkedPreview,
        )
        // The session is published before decode is submitted, so onReady's post finds it. The
        // stall watch first runs one second later.
        session = activeSession
        sessionBasicSensors = basicSensors
        worker.execute(decoderPipeline::decode)
        main.postDelayed(videoWatch, 1_000L)
    }

    private fun stop() {
        val activeSession = session
        // With a failed session that cannot auto-recover in the preview activity, its last status
        // stays on screen, and the next layout shows buttons.
        if (
            previewActivity != null && activeSession?.hasFailed == true &&
            (!activeSession.allowsRecovery || !settings.reconnect)
        ) {
            // Keep the failed session's status visible for manual recovery.
            manualRecoveryRequired = true
            sessionStatus = activeSession.currentStatus
            setWaiting(sessionStatus)
        }
        setRecoveryAvailable(false)
        main.removeCallbacks(initialStart)
        pendingDecoderStart?.let(main::removeCallbacks)
        pendingDecoderStart = null
        main.removeCallbacks(retry)
        main.removeCallbacks(videoWatch)
        videoVisible = false
        // Tells the stable window that video stopped, so healthy time does not carry over into the
        // next session.
        healthyVideo.observe(rendered, videoReady = false)
        textureProgress.reset()
        gesture = false
        session?.close()
        session = null
        sessionBasicSensors = false
        // Closing only signals the decode loop. The pipeline is kept as retiring so the next start
        // waits until its codec, surface and lease are released.
        pipeline?.let {
            it.close()
            retiringPipeline = it
        }
        pipeline = null
    }

    /**
     * textureAgeMs is -1 before any texture update. The decoded count and decoder details come
     * from the current pipeline, or default to 0 and "decoder=none".
     */
    override fun diagnosticState(): String {
        return buildString {
            append(session?.diagnostics() ?: "AA stopped")
            append("; hardware=")
            append(texture.isHardwareAccelerated)
            append("; surface=")
            append(texture.isAvailable)
            append("; size=")
            append(texture.width)
            append("x")
            append(texture.height)
            append("; requested=")
            append(videoConfig?.description())
            append("; decoded=")
            append(pipeline?.decoded?.get() ?: 0L)
            append("; textureUpdates=")
            append(rendered)
            append("; textureAgeMs=")
            append(if (lastRendered == 0L) -1L else SystemClock.elapsedRealtime() - lastRendered)
            append("; decoderError=")
            append(decoderError ?: "none")
            append("; ")
            append(pipeline?.diagnostics() ?: "decoder=none")
        }
    }

    override fun close() {
        // Only the first call proceeds. Later calls return at once, even before the cleanup has
        // run.
        if (!closeRequested.compareAndSet(false, true)) return
        if (previewActivity != null) {
            // Registers the worker with the shared release barrier, together with any pending
            // cooldown, before closed is set. The barrier's WAITING and TIMED_OUT states are what
            // reconnect checks.
            VideoResources.releases.retire(ReleasingWorkerOwner(worker), decoderCooldownMs)
        }
        closed = true
        val cleanup = Runnable {
            try {
                settings.prefs.unregisterOnSharedPreferenceChangeListener(preferencesChanged)
                AppLanguage.removeObserver(languageChanged)
                // stop closes the pipeline, so the running decode loop exits. shutdown then lets
                // that call finish its release steps before the executor terminates.
                stop()
            } finally {
                worker.shutdown()
                main.removeCallbacksAndMessages(null)
            }
        }
        // Runs inline on the main thread, and is otherwise posted there, because stop touches
        // views and main-thread state.
        if (Looper.myLooper() === Looper.getMainLooper()) cleanup.run() else main.post(cleanup)
    }

    /**
     * Owns one decoder attempt. A producer thread calls offer into a bounded queue, and decode on
     * the worker drains it into a MediaCodec that renders to surface. close stops both sides, and
     * released becomes true only after the codec, surface and target lease have been let go.
     */
    private class Pipeline(
        val surface: Surface,
        private val targetLease: AutoCloseable,
        private val videoConfig: AaVideoConfig,
        private val decoderFactory: (() -> MediaCodec)?,
        private val beforeDecoderInput: (() -> Unit)?,
        private val onReady: () -> Unit,
        private val onError: (Exception) -> Unit,
    ) : AutoCloseable {
        /**
         * config marks codec-configuration units, which are queued with the CODEC_CONFIG flag and
         * excluded from the media input count. offeredAt is a System.nanoTime stamp.
         */
        private class UnitData(
            val data: ByteArray,
            val config: Boolean,
            val pts: Long,
            val offeredAt: Long,
        )

        private class AaDecoderQueueSaturation : IOException(
            L.text(R.string.video_pipeline_stalled),
        )

        /**
         * Holds at most 8 units. A full queue makes offer wait under the grace and pressure
         * budgets, not drop data.
         */
        private val queue = ArrayBlockingQueue<UnitData>(INPUT_QUEUE_CAPACITY)
        /**
         * closed means stop accepting and stop decoding. released is set only at the end of
         * decode's finally block.
         */
        private val closed = AtomicBoolean()
        private val released = AtomicBoolean()
        val isReleased: Boolean get() = released.get()
        /**
         * Makes failStalled and decode's catch block report at most one error to onError between
         * them.
         */
        private val errorReported = AtomicBoolean()
        /**
         * Counts output buffers released for rendering. The stall watchdogs compare it with
         * mediaInput and with texture updates.
         */
        val decoded = AtomicLong()
        @Volatile
        var active = false
            private set

        @Volatile
        var stage = "created"
            private set
        /**
         * Times each codec call through measure, so isStalled can detect a single call that has
         * not returned.
         */
        private val codecOperation = FrameDeliveryMonitor()
        private val decodeProgress = VideoProgressWatchdog()
        private val mediaInput = AtomicLong()

        /**
         * False before the decoder starts and after close, so startup time and shutdown never
         * count as a stall.
         */
        fun isStalled(): Boolean = active && !closed.get() &&
            (codecOperation.overdue() || decodeProgress.stalled(mediaInput.get(), decoded.get()))

        /**
         * Only marks the error as reported and notifies. The decode loop keeps running until
         * onError's handler on the main thread closes this pipeline.
         */
        fun failStalled() {
            if (closed.get() || !errorReported.compareAndSet(false, true)) return
            active = false
            onError(IOException(L.text(R.string.video_pipeline_stalled)))
        }

        @Volatile
        private var decoderName = "not selected"

        @Volatile
        private var decoderDescription = ""

        @Volatile
        private var outputFormat = "not received"

        @Volatile
        private var inputUnits = 0L

        @Volatile
        private var lastInputAt = 0L

        @Volatile
        private var lastOutputAt = 0L

        @Volatile
        private var lastInputSize = 0

        @Volatile
        private var queueHighWater = 0

        @Volatile
        private var queueGraceEntries = 0L

        @Volatile
        private var queueGraceRecoveries = 0L

        @Volatile
        private var queueSaturationFailures = 0L

        @Volatile
        private var queueWaitMs = 0L

        /**
         * Start of continuous queue saturation, or null when the queue has room. It is touched
         * only on the offer path, which is why it is not volatile.
         */
        private var pressureStartedAt: Long? = null

        fun diagnostics(): String {
            return "decoder=$decoderName" +
                "; decoderStage=$stage" +
                "; codecOperationAgeMs=${codecOperation.ageMs() ?: -1L}" +
                "; inputUnits=$inputUnits" +
                "; inputBytes=$lastInputSize" +
                "; lastInputAgeMs=${ageMs(lastInputAt)}" +
                "; lastOutputAgeMs=${ageMs(lastOutputAt)}" +
                "; queued=${queue.size}" +
                "; queueHighWater=$queueHighWater" +
                "; oldestOfferedAgeMs=${ageMs(queue.firstOrNull()?.offeredAt ?: 0L)}" +
                "; queueWaitMs=$queueWaitMs" +
                "; queueGraceEntries=$queueGraceEntries" +
                "; queueGraceRecoveries=$queueGraceRecoveries" +
                "; queueSaturationFailures=$queueSaturationFailures" +
                "; decoderReleased=${released.get()}" +
                "; decoderSelection=$decoderDescription" +
                "; outputFormat=$outputFormat"
        }

        /**
         * Either enqueues the unit or throws. Units over 2 MiB are rejected. When the queue is
         * full, the wait is bounded by a 1 s budget shared across consecutive saturated offers.
         * For example, if pressure began 900 ms earlier, this offer waits at most 100 ms before
         * failing with saturation.
         */
        fun offer(data: ByteArray, config: Boolean, pts: Long) {
            ensureInputOpen()
            if (data.size > MAX_INPUT_BYTES) {
                val exception = IOException(
                    "AVC packet exceeds the AA decoder queue input limit",
                )
                CodecDiagnostics.failure(
                    "decoder",
                    "input-limit",
                    decoderName,
                    "bytes=${data.size}; limit=$MAX_INPUT_BYTES; ${diagnostics()}",
                    exception,
                )
                throw exception
            }
            val item = UnitData(data, config, pts, System.nanoTime())
            // While pressure is being tracked, the depth is checked first, so the saturation
            // window ends once the consumer has drained enough.
            if (pressureStartedAt != null) observeQueueDepth()
            // Enqueue immediately when the queue has room.
            if (queue.offer(item)) {
                finishEnqueue(item)
                return
            }
            queueHighWater = INPUT_QUEUE_CAPACITY
            // Measure continuous saturation rather than per-offer age.
            val pressureStart = pressureStartedAt ?: item.offeredAt.also {
                pressureStartedAt = it
            }
            // The hard deadline measures saturation from when it first began. The grace deadline
            // gives this single unit up to 200 ms.
            val hardDeadline = pressureStart + PRESSURE_WAIT_NS
            val graceDeadline = item.offeredAt + NORMAL_WAIT_NS
            var inGrace = false
            while (true) {
                ensureInputOpen()
                val now = System.nanoTime()
                val remainingHard = hardDeadline - now
                if (remainingHard <= 0L) break
                var allowance = graceDeadline - now
                // Once this unit's own 200 ms have passed, it counts as a grace entry and keeps
                // waiting in 200 ms slices until the hard deadline.
                if (!inGrace && allowance <= 0L) {
                    queueGraceEntries++
                    inGrace = true
                }
                if (inGrace) allowance = NORMAL_WAIT_NS
                val waitNs = minOf(remainingHard, allowance)
                if (queue.offer(item, waitNs, TimeUnit.NANOSECONDS)) {
                    finishEnqueue(item)
                    queueWaitMs = ageMs(item.offeredAt)
                    if (inGrace) {
                        queueGraceRecoveries++
                        val occurrence = queueGraceRecoveries
                        // Logs only when the count is a power of two (1, 2, 4, 8 …), so repeated
                        // recoveries do not flood diagnostics.
                        if ((occurrence and (occurrence - 1)) == 0L) {
                            CodecDiagnostics.event(
                                "decoder",
                                "queue-pressure-recovered",
                                decoderName,
                                "waitMs=$queueWaitMs; ${diagnostics()}",
                            )
                        }
                    }
                    return
                }
            }
            // Checked before reporting saturation, so a close during the wait surfaces as
            // cancellation instead.
            ensureInputOpen()
            queueWaitMs = ageMs(item.offeredAt)
            queueSaturationFailures++
            val exception = AaDecoderQueueSaturation()
            CodecDiagnostics.failure(
                "decoder",
                "queue-saturation",
                decoderName,
                "pressureBudgetMs=${TimeUnit.NANOSECONDS.toMillis(PRESSURE_WAIT_NS)}; " +
                    "pressureAgeMs=${ageMs(pressureStart)}; " +
                    "bytes=${data.size}; ${diagnostics()}",
                exception,
            )
            throw exception
        }

        private fun ensureInputOpen() {
            if (closed.get()) throw CancellationException("AA decoder input closed")
        }

        /**
         * close can clear the queue between offer and this check. The unit is then removed and the
         * caller gets a cancellation.
         */
        private fun finishEnqueue(item: UnitData) {
            if (closed.get()) {
                queue.remove(item)
                ensureInputOpen()
            }
            observeQueueDepth()
        }

        private fun observeQueueDepth() {
            val depth = queue.size
            queueHighWater = maxOf(queueHighWater, depth)
            // With capacity 8 and a reserve of 2, the pressure window resets once the depth is 6
            // or less.
            if (INPUT_QUEUE_CAPACITY - depth >= NORMAL_SLOT_RESERVE) {
                pressureStartedAt = null
            }
        }

        /**
         * Zero is the "never" sentinel and gives -1.
         */
        private fun ageMs(at: Long) =
            if (at == 0L) -1L else TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - at)

        /**
         * Runs once on the worker thread. It starts a decoder for the configured size, signals
         * onReady, then alternates between feeding one queued unit and draining every ready output
         * buffer until closed.
         */
        fun decode() {
            var codec: MediaCodec? = null
            try {
                if (closed.get()) return
                stage = "select/configure/start"
                val selected = VideoCodecs.startDecoder(
                    width = videoConfig.width,
                    height = videoConfig.height,
                    surface = surface,
                    isCancelled = closed::get,
                    overrideFactory = decoderFactory,
                )
                codec = selected.codec
                decoderName = selected.codec.name
                decoderDescription = selected.description
                // The decoder start may return after close, and the codec is then released in
                // finally without signalling ready.
                if (closed.get()) return
                stage = "waiting-for-input"
                active = true
                onReady()
                val bufferInfo = MediaCodec.BufferInfo()
                var pending: UnitData? = null
                while (!closed.get()) {
                    // A unit is kept in pending when no input buffer was free, so it is retried on
                    // the next pass rather than lost.
                    if (pending == null) {
                        stage = "waiting-for-input"
                        pending = queue.poll(20, TimeUnit.MILLISECONDS)
                        if (closed.get()) break
                    }
                    pending?.let { item ->
                        stage = "dequeue-input"
                        val index = codecOperation.measure {
                            beforeDecoderInput?.invoke()
                            // Times out after 5 ms and returns -1 when no buffer is free. The loop
                            // then drains output before trying again.
                            if (closed.get()) -1 else selected.codec.dequeueInputBuffer(5_000)
                        }
                        if (index >= 0) {
                            stage = "queue-input"
                            val buffer = codecOperation.measure {
                                    selected.codec.getInputBuffer(index)
                                } ?: throw IOException(
                                    "Нет буфера AVC",
                                )
                            buffer.clear()
                            // Fails rather than truncating a unit that does not fit the codec's
                            // buffer.
                            if (item.data.size > buffer.remaining()) {
                                throw IOException(
                                    "AVC превышает буфер декодера: bytes=${item.data.size}; " +
                                        "capacity=${buffer.remaining()}; config=${item.config}",
                                )
                            }
                            buffer.put(item.data)
                            codecOperation.measure {
                                selected.codec.queueInputBuffer(
                                    index,
                                    0,
                                    item.data.size,
                                    item.pts,
                                    if (item.config) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0,
                                )
                            }
                            // Only media units count toward the input the progress watchdog
                            // expects to see decoded.
                            if (!item.config) mediaInput.incrementAndGet()
                            inputUnits++
                            lastInputSize = item.data.size
                            lastInputAt = System.nanoTime()
                            if (inputUnits == 1L) {
                                CodecDiagnostics.event(
                                    "decoder",
                                    "first-input",
                                    decoderName,
                                    "bytes=${item.data.size}; config=${item.config}; ptsUs=${item.pts}",
                                )
                            }
                            pending = null
                        }
                    }
                    // Uses a zero timeout, so it never blocks. It records format changes and stops
                    // at any other negative index, such as try-again-later.
                    while (!closed.get()) {
                        stage = "dequeue-output"
                        val index = codecOperation.measure {
                            selected.codec.dequeueOutputBuffer(bufferInfo, 0)
                        }
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            outputFormat = codecOperation.measure {
                                selected.codec.outputFormat
                            }.toString()
                            CodecDiagnostics.event("decoder", "output-format", decoderName, outputFormat)
                            AppState.log("AA decoder format $outputFormat")
                        } else if (index < 0) {
                            break
                        } else {
                            stage = "render-output"
                            // Passing true renders the buffer to the surface, which then produces
                            // a texture update on the view.
                            codecOperation.measure {
                                selected.codec.releaseOutputBuffer(
                                    index,
                                    true,
                                )
                            }
                            lastOutputAt = System.nanoTime()
                            decoded.incrementAndGet()
                            if (decoded.get() == 1L) {
                                CodecDiagnostics.event(
                                    "decoder",
                                    "first-frame",
                                    decoderName,
                                    "${videoConfig.description()}; surfaceValid=${surface.isValid}",
                                )
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                active = false
                // Errors after close are expected from teardown and are not reported. The flag
                // prevents a second report after failStalled.
                if (!closed.get() && errorReported.compareAndSet(false, true)) {
                    CodecDiagnostics.failure(
                        "decoder",
                        stage,
                        decoderName,
                        "${videoConfig.description()}; surfaceValid=${surface.isValid}; ${diagnostics()}",
                        exception,
                    )
                    onError(exception)
                }
            } finally {
                // Each release step is isolated, so one failure does not skip the rest. released
                // is set last, so reconnect never sees a pipeline as released while it still holds
                // the codec, surface or lease.
                active = false
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
                runCatching { surface.release() }.onFailure {
                    CodecDiagnostics.failure("decoder", "release-surface", decoderName, diagnostics(), it)
                }
                runCatching { targetLease.close() }.onFailure {
                    CodecDiagnostics.failure("decoder", "release-target", decoderName, diagnostics(), it)
                }
                released.set(true)
            }
        }

        /**
         * Does not release the codec. It makes offer throw, stops the decode loop at its next
         * check and drops queued units, and the decode finally block does the releasing.
         */
        override fun close() {
            active = false
            closed.set(true)
            queue.clear()
        }

        companion object {
            /**
             * 2 × 1024 × 1024 = 2,097,152 bytes per unit. The other constants set the queue size,
             * the free-slot reserve that ends pressure, the 200 ms per-unit grace and the 1 s
             * saturation budget.
             */
            private const val MAX_INPUT_BYTES = 2 * 1024 * 1024
            private const val INPUT_QUEUE_CAPACITY = 8
            private const val NORMAL_SLOT_RESERVE = 2
            private val NORMAL_WAIT_NS = TimeUnit.MILLISECONDS.toNanos(200)
            private val PRESSURE_WAIT_NS = TimeUnit.SECONDS.toNanos(1)
        }
    }

    /**
     * Called by the target's DeferredRelease. A failure is recorded in diagnostics, not thrown.
     */
    private fun releaseTexture(surface: SurfaceTexture) {
        runCatching { surface.release() }.onFailure {
            CodecDiagnostics.failure("decoder", "release-texture", details = "detached rendering target", error = it)
        }
    }
}
