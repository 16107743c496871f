/*
 * Turns the contents of a private virtual display into an AVC stream and feeds remote touch input
 * back into that content. start() launches a worker that starts the codec through encoderStarter.
 * It then posts attachDisplay to the main looper, which builds a virtual display over the codec's
 * input Surface with a Presentation hosting the content view, and waits for the first layout check
 * before looping in drainOutput. The closed flag stops the worker and the main-thread polling
 * alike; fail() and close() set it and queue releaseUi on the main thread. releaseEncoder waits on
 * uiDetached, so the codec and Surface are released only after the display is gone. Counters and
 * volatile fields exist to feed the JSON snapshots and the stall checks.
 */
package io.privovio.app.connection

import android.app.KeyguardManager
import android.app.Presentation
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import io.privovio.app.media.CodecDiagnostics
import io.privovio.app.media.VideoCodecs
import io.privovio.protocol.QdTouchEvent
import io.privovio.protocol.QdTouchTracker
import io.privovio.protocol.QdVideoConfig

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * width and height are the visible size the content is laid out at and the stream is cropped to.
 * rawAvcSink, when set, replaces packetized onFrame delivery with raw units. contentFactory builds
 * the content from the presentation's context and the new display id.
 */
internal class ProjectionEncoder(
    context: Context,
    private val width: Int,
    private val height: Int,
    private val onFrame: (ByteArray) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val videoConfig: QdVideoConfig = QdVideoConfig(width, height, 30, 6_000_000, 1),
    private val separateAvcConfiguration: Boolean = false,
    private val encoderStarter: (Int, Int, QdVideoConfig, Boolean, () -> Boolean) -> VideoCodecs.StartedEncoder =
        VideoCodecs::startEncoder,
    private val rawAvcSink: ((RawAvcUnit) -> Unit)? = null,
    private val contentFactory: (Context, Int) -> VirtualDisplayContent,
) : LocalVideoSource, QdTouchSource {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val displays = appContext.getSystemService(DisplayManager::class.java)
    /**
     * start, fail and close decide under this lock, so a failure racing a close is either reported
     * or suppressed, never half-applied.
     */
    private val lifecycleLock = Any()
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    /**
     * Only the first failure is recorded and passed to onError; later ones are dropped.
     */
    private val failureReported = AtomicBoolean(false)
    /**
     * Makes requestUiRelease post its teardown at most once, whichever of fail, close or
     * releaseEncoder calls it first.
     */
    private val uiReleaseQueued = AtomicBoolean(false)
    /**
     * Counted down after the UI teardown has run or could not be posted; releaseEncoder blocks on
     * it before touching the codec.
     */
    private val uiDetached = CountDownLatch(1)
    /**
     * Set by requestKeyFrame and cleared by the drain loop, so several requests between two polls
     * become one sync request.
     */
    private val requestSync = AtomicBoolean(false)
    /**
     * Released by the first content layout check, by an attach error, or by close/fail; the worker
     * waits on it before draining output.
     */
    private val uiReady = CountDownLatch(1)
    /**
     * Carries an attach or layout error from the main thread to the worker, which rethrows it
     * under stage attachDisplay.
     */
    private val uiFailure = AtomicReference<Throwable?>()
    private val drawTicks = AtomicLong()
    private val frames = AtomicLong()
    private val refreshRequests = AtomicLong()
    private val refreshChecks = AtomicLong()
    private val diagnosticSnapshots = AtomicLong()
    private val idleOutputPolls = AtomicLong()
    private val refreshPolicy = ProjectionRefreshPolicy()
    private val drainedBuffers = AtomicLong()
    private val configurationBuffers = AtomicLong()
    private val syncRequests = AtomicLong()
    private val deliveredFrames = AtomicLong()
    private val deliveredConfigurations = AtomicLong()
    private val deliveryMonitor = FrameDeliveryMonitor()
    private val codecOperation = FrameDeliveryMonitor()
    /**
     * Compares draw ticks with delivered frame counts for isVideoStalled.
     */
    private val outputProgress = VideoProgressWatchdog()
    private val beganAt = SystemClock.elapsedRealtime()
    /**
     * Start at the requested size and are replaced by the size the encoder actually accepted; the
     * virtual display uses this size, and output is cropped back to width by height when it
     * differs.
     */
    @Volatile private var surfaceWidth = width
    @Volatile private var surfaceHeight = height
    @Volatile private var displayId = DISPLAY_ID_NONE
    @Volatile private var failedStage: String? = null
    @Volatile private var failureMessage: String? = null
    @Volatile private var phase = "created"
    @Volatile private var selectedCodec: String? = null
    @Volatile private var codecDescription: String? = "not selected"
    @Volatile private var outputFormat = "not available"
    @Volatile private var lastOutputBytes = 0
    @Volatile private var lastOutputFlags = 0
    @Volatile private var lastDrawAt = 0L
    @Volatile private var lastFrameAt = 0L
    @Volatile private var customContent: VirtualDisplayContent? = null
    /**
     * Holds the content released by releaseUi so isReleased and the snapshot can keep following
     * its release state.
     */
    @Volatile private var retiredContent: VirtualDisplayContent? = null
    @Volatile private var codecReleased = false
    @Volatile private var cleanupFailure: String? = null
    @Volatile private var callbackFailure: String? = null
    @Volatile private var contentWidth = 0
    @Volatile private var contentHeight = 0
    @Volatile private var layoutReady = false
    @Volatile private var contentDiagnosticState: String? = ""
    @Volatile private var contentSnapshotAt = 0L
    @Volatile private var uiReleased = false
    @Volatile private var virtualDisplay: VirtualDisplay? = null
    /**
     * Together with contentView and presentationRoot, read and written only from main-looper code,
     * which is why they are not volatile.
     */
    private var presentation: Presentation? = null
    private var contentView: View? = null
    private var presentationRoot: View? = null
    /**
     * Tracks multi-pointer state for QdTouchEvent input; the single-pointer path cancels whatever
     * it tracks before injecting.
     */
    private val wireTouches = QdTouchTracker()
    @Volatile private var activeTouchPointers = 0
    @Volatile private var maxTouchPointers = 0
    /**
     * downTime of the current gesture, shared by both touch paths; gestureActive marks an open
     * single-pointer gesture.
     */
    private var touchDownAt = 0L
    private var gestureActive = false

    /**
     * Main-thread poll that reschedules itself every REFRESH_POLL_MS. A terminal content video
     * failure ends the session. Otherwise, when refreshPolicy says the last draw is too old, it
     * invalidates the content and the clipping root. Polling stops once closed, once contentView
     * is gone or after a failure, and releaseUi removes any pending run.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (closed.get()) return
            try {
                customContent?.terminalVideoFailure()?.let {
                    fail("content-codec", it)
                    return
                }
                val view = contentView ?: return
                refreshChecks.incrementAndGet()
                val now = SystemClock.elapsedRealtime()
                if (refreshPolicy.needsRedraw(now, lastDrawAt)) {
                    refreshRequests.incrementAndGet()
                    view.invalidate()
                    if (presentationRoot !== view) presentationRoot?.invalidate()
                }
                cacheContentDiagnostics()
                main.postDelayed(this, REFRESH_POLL_MS)
            } catch (error: Throwable) {
                fail("refresh", error)
            }
        }
    }

    /**
     * With no retired content the last term counts as released, because null is not equal to
     * false.
     */
    override val isReleased
        get() = codecReleased && uiReleased && retiredContent?.isReleased != false

    /**
     * A failed onError callback reports a stall even after close; otherwise a stall counts only
     * while open, when a codec call is overdue or the watchdog finds draws advancing without
     * delivered frames.
     */
    override val isVideoStalled
        get() = callbackFailure != null ||
            (!closed.get() && (
                codecOperation.overdue() ||
                    outputProgress.stalled(drawTicks.get(), deliveredFrames.get())
                ))

    /**
     * True only while open and the content itself reports video.
     */
    override fun hasVideo(): Boolean = !closed.get() && customContent?.hasVideo() == true

    override fun start() {
        synchronized(lifecycleLock) {
            // start takes effect once and never after close.
            if (closed.get() || !started.compareAndSet(false, true)) return
            phase = "starting"
            try {
                // The worker owns the codec for its whole life and always ends in releaseEncoder.
                Thread(::encode, "qd-private-vd-avc").start()
            } catch (error: Throwable) {
                // Without a worker nothing would mark the codec side released, so it is marked
                // here before reporting.
                codecReleased = true
                fail("start-worker", error)
            }
        }
    }

    override fun requestKeyFrame() {
        if (closed.get()) return
        // Only sets a flag; the drain loop sends the sync request before its next dequeue.
        requestSync.set(true)
    }

    override fun touch(action: Int, x: Float, y: Float) {
        // Non-finite coordinates and any action besides DOWN, MOVE, UP and CANCEL are dropped
        // before posting.
        if (
            closed.get() || !x.isFinite() || !y.isFinite() ||
            action !in intArrayOf(
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
            )
        ) return
        // Injection runs on the main thread, where the content view lives.
        main.post {
            if (closed.get()) return@post
            try {
                val view = contentView ?: return@post
                val now = SystemClock.uptimeMillis()
                // Any gesture held by the multi-pointer tracker is cancelled first, so the view
                // never sees two gestures interleaved.
                val cancelRemote = wireTouches.cancel()
                cancelRemote.forEach { dispatchPointers(view, it, now) }
                activeTouchPointers = 0
                // A DOWN during an open gesture cancels it at the new point first; MOVE, UP or
                // CANCEL without a preceding DOWN are ignored.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (gestureActive) dispatchTouch(view, MotionEvent.ACTION_CANCEL, now, x, y)
                    touchDownAt = now
                    gestureActive = true
                } else if (!gestureActive) return@post
                dispatchTouch(view, action, now, x, y)
                cacheContentDiagnostics()
                // UP or CANCEL closes the gesture, so later MOVEs are ignored until the next DOWN.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gestureActive = false
                }
            } catch (error: Throwable) {
                fail("touch", error)
            }
        }
    }

    /**
     * Multi-pointer path; it cancels an open single-pointer gesture at (0, 0) before passing the
     * event to the tracker.
     */
    override fun touch(event: QdTouchEvent) {
        if (closed.get()) return
        main.post {
            if (closed.get()) return@post
            try {
                val view = contentView ?: return@post
                val now = SystemClock.uptimeMillis()
                if (gestureActive) {
                    dispatchTouch(view, MotionEvent.ACTION_CANCEL, now, 0f, 0f)
                    gestureActive = false
                }
                // The tracker may turn one event into several frames; each is dispatched in order
                // with the same event time.
                wireTouches.accept(event).forEach { dispatchPointers(view, it, now) }
                activeTouchPointers = wireTouches.activeCount()
                cacheContentDiagnostics()
            } catch (error: Throwable) {
                fail("touch-pointers", error)
            }
        }
    }

    /**
     * Runs a main-thread action unless closed and reports any throwable through fail under the
     * given stage.
     */
    private fun runUi(stage: String, action: () -> Unit) {
        if (closed.get()) return
        try {
            action()
        } catch (error: Throwable) {
            fail(stage, error)
        }
    }

    /**
     * Close before failure suppresses the report. Setting closed here is what stops the drain
     * loop, the refresh poll and touch injection.
     */
    private fun fail(stage: String, error: Throwable) {
        synchronized(lifecycleLock) {
            if (closed.get() || !failureReported.compareAndSet(false, true)) return
            failedStage = stage
            failureMessage = "${error.javaClass.simpleName}: ${error.message}"
            phase = "failed"
            closed.set(true)
        }
        // Uses the local snapshot, which reads only fields and counters, so no system service is
        // queried while reporting.
        CodecDiagnostics.failure("encoder", stage, selectedCodec, localDiagnosticState(), error)
        // Frees a worker still waiting for the UI, then queues the UI teardown.
        uiReady.countDown()
        requestUiRelease()
        // onError runs on its own thread so a slow or throwing callback never blocks the worker or
        // the main thread that hit the fault.
        val delivery = Runnable {
            try {
                onError(error)
            } catch (callbackError: Throwable) {
                // Preserve the first fault; this secondary failure is still recorded distinctly.
                callbackFailure = "${callbackError.javaClass.simpleName}: ${callbackError.message}"
                CodecDiagnostics.failure(
                    "encoder",
                    "error-callback",
                    selectedCodec,
                    "original=$failureMessage; originalStage=$stage",
                    callbackError,
                )
            }
        }
        try {
            Thread(delivery, "qd-video-failure").start()
        } catch (threadError: Throwable) {
            CodecDiagnostics.failure("encoder", "error-callback-worker", selectedCodec, error = threadError)
            // If no thread can be started, the callback runs on the current thread instead of
            // being lost.
            delivery.run()
        }
    }

    /**
     * Builds one multi-pointer MotionEvent from a tracker frame. The action code joins the mapped
     * action with the pointer index shift; for example POINTER_DOWN (5) at index 1 gives 5 or (1
     * shl 8) = 261.
     */
    private fun dispatchPointers(view: View, frame: QdTouchTracker.Frame, now: Long) {
        val pointers = frame.pointers()
        // A frame without pointers would produce an invalid event, so it is skipped.
        if (pointers.isEmpty()) return
        // Only DOWN starts a new gesture time; other actions keep the earlier downTime.
        if (frame.action() == QdTouchTracker.Action.DOWN) touchDownAt = now
        maxTouchPointers = maxOf(maxTouchPointers, pointers.size)
        val actionCode = when (frame.action()) {
            QdTouchTracker.Action.DOWN -> MotionEvent.ACTION_DOWN
            QdTouchTracker.Action.MOVE -> MotionEvent.ACTION_MOVE
            QdTouchTracker.Action.UP -> MotionEvent.ACTION_UP
            QdTouchTracker.Action.CANCEL -> MotionEvent.ACTION_CANCEL
            QdTouchTracker.Action.POINTER_DOWN -> MotionEvent.ACTION_POINTER_DOWN
            QdTouchTracker.Action.POINTER_UP -> MotionEvent.ACTION_POINTER_UP
        } or (frame.actionIndex() shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val properties = Array(pointers.size) { index ->
            MotionEvent.PointerProperties().apply {
                id = pointers[index].pointerId()
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coordinates = Array(pointers.size) { index ->
            MotionEvent.PointerCoords().apply {
                // Coordinates are clamped into the content: on width 1280, x = -3 becomes 0 and x
                // = 1280 becomes 1279.
                x = pointers[index].x().coerceIn(0f, (width - 1).toFloat())
                y = pointers[index].y().coerceIn(0f, (height - 1).toFloat())
                pressure = 1f
                size = 1f
            }
        }
        // After the coordinates come metaState 0, buttonState 0, precision 1 by 1, deviceId 0,
        // edgeFlags 0, the touchscreen source and flags 0.
        val event = MotionEvent.obtain(
            touchDownAt, now, actionCode, pointers.size, properties, coordinates,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        try {
            // recycle in finally returns the event to the pool even if the view throws.
            view.dispatchTouchEvent(event)
        } finally {
            event.recycle()
        }
    }

    /**
     * Single-pointer variant with the same clamping and the same downTime handling.
     */
    private fun dispatchTouch(view: View, action: Int, now: Long, x: Float, y: Float) {
        val event = MotionEvent.obtain(
            touchDownAt,
            now,
            action,
            x.coerceIn(0f, (width - 1).toFloat()),
            y.coerceIn(0f, (height - 1).toFloat()),
            0,
        )
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        try {
            view.dispatchTouchEvent(event)
        } finally {
            event.recycle()
        }
    }

    /**
     * Full snapshot; it also queries display state, physical display state and the keyguard.
     */
    override fun diagnosticState(): String = snapshot(querySystemDetails = true)

    /**
     * Reads only in-memory fields, used where calling system services is unwanted, such as while
     * failing or closing.
     */
    override fun localDiagnosticState(): String = snapshot(querySystemDetails = false)

    /**
     * Reflects the timing of onFrame or rawAvcSink calls wrapped by deliveryMonitor.
     */
    override val isFrameDeliveryOverdue
        get() = deliveryMonitor.overdue()

    private fun snapshot(querySystemDetails: Boolean): String {
        // Each system query sits in runCatching and falls back to STATE_UNKNOWN or null, so a
        // snapshot never throws for a released display.
        val state = if (querySystemDetails) {
            runCatching { virtualDisplay?.display?.state }.getOrNull() ?: Display.STATE_UNKNOWN
        } else Display.STATE_UNKNOWN
        val physicalState = if (querySystemDetails) {
            runCatching { displays.getDisplay(Display.DEFAULT_DISPLAY)?.state }.getOrNull()
        } else null
        val keyguardLocked = if (querySystemDetails) {
            runCatching {
                appContext.getSystemService(KeyguardManager::class.java).isKeyguardLocked
            }.getOrNull()
        } else null
        return JSONObject().apply {
            put("source", "private-virtual-display")
            put("contentKind", "android-auto")
            put("contentDiagnosticState", contentDiagnosticState)
            // -1 means no content snapshot was ever cached; otherwise the age in milliseconds.
            put(
                "contentSnapshotAgeMs",
                if (contentSnapshotAt == 0L) -1L else SystemClock.elapsedRealtime() - contentSnapshotAt,
            )
            put("contentWidth", contentWidth)
            put("contentHeight", contentHeight)
            put("layoutReady", layoutReady)
            put("phase", phase)
            put("codec", selectedCodec ?: "not selected")
            put("encoderConfiguration", codecDescription)
            put("outputFormat", outputFormat)
            put("width", width)
            put("height", height)
            put("surfaceWidth", surfaceWidth)
            put("surfaceHeight", surfaceHeight)
            put("requestedVideoConfig", videoConfig.diagnosticSummary())
            put("displayId", displayId)
            put("systemDetailsQueried", querySystemDetails)
            // Ages come from the monitors; -1 when they report none.
            put("frameDeliveryAgeMs", deliveryMonitor.ageMs() ?: -1L)
            put("codecOperationAgeMs", codecOperation.ageMs() ?: -1L)
            put("displayFlags", if (querySystemDetails) runCatching { virtualDisplay?.display?.flags }.getOrNull() ?: 0 else 0)
            put("displayState", state)
            put("displayStateName", displayStateName(state))
            put("physicalDisplayState", physicalState ?: Display.STATE_UNKNOWN)
            put("keyguardLocked", keyguardLocked ?: JSONObject.NULL)
            put("elapsedMs", SystemClock.elapsedRealtime() - beganAt)
            put("actualDrawTicks", drawTicks.get())
            // Draw and frame times are reported relative to beganAt, or -1 if none happened yet.
            put("lastDrawElapsedMs", if (lastDrawAt == 0L) -1L else lastDrawAt - beganAt)
            put("refreshRequests", refreshRequests.get())
            put("refreshChecks", refreshChecks.get())
            put("fallbackRedraws", refreshRequests.get())
            put("diagnosticSnapshots", diagnosticSnapshots.get())
            put("idleOutputPolls", idleOutputPolls.get())
            put("frames", frames.get())
            put("deliveredFrames", deliveredFrames.get())
            put("deliveredConfigurations", deliveredConfigurations.get())
            put("separateAvcConfiguration", separateAvcConfiguration)
            put("rawAvcOutput", rawAvcSink != null)
            put("drainedBuffers", drainedBuffers.get())
            put("configurationBuffers", configurationBuffers.get())
            put("syncRequests", syncRequests.get())
            put("lastOutputBytes", lastOutputBytes)
            put("lastOutputFlags", lastOutputFlags)
            put("lastFrameElapsedMs", if (lastFrameAt == 0L) -1L else lastFrameAt - beganAt)
            put("maxTouchPointers", maxTouchPointers)
            put("activeTouchPointers", activeTouchPointers)
            put("closed", closed.get())
            put("uiReleased", uiReleased)
            put("codecReleased", codecReleased)
            put(
                "contentReleased",
                retiredContent?.isReleased != false,
            )
            failureMessage?.let { put("error", it) }
            failedStage?.let { put("failedStage", it) }
            callbackFailure?.let { put("errorCallbackFailure", it) }
            cleanupFailure?.let { put("cleanupFailure", it) }
        }.toString()
    }

    /**
     * Worker body in three stages, each with its own cleanup. A setup failure releases with no
     * codec; a failure while reading encoder details releases without stop; the display and drain
     * stage stops and releases. Every path ends in releaseEncoder.
     */
    private fun encode() {
        val encoder: VideoCodecs.StartedEncoder
        try {
            CodecDiagnostics.initialize(appContext)
            // A close before the worker ran still needs releaseEncoder, so the UI side is awaited
            // and codecReleased is set.
            if (closed.get()) {
                releaseEncoder(null, null, stopped = false)
                return
            }
            phase = "validateSize"
            // Sizes must be even and at least 40: 1280x720 passes, while 1281x720 or 32x32 throw.
            if (width < 40 || height < 40 || width % 2 != 0 || height % 2 != 0) {
                throw IllegalArgumentException("Virtual display AVC dimensions must be even and at least 40 pixels")
            }
            phase = "selectEncoder"
            // The fourth argument asks for separate configuration output whenever separate
            // configuration or raw output is wanted; the lambda lets the starter give up once
            // closed.
            encoder = encoderStarter(
                width, height, videoConfig, separateAvcConfiguration || rawAvcSink != null,
            ) { closed.get() }
        } catch (error: Throwable) {
            try {
                fail(phase, error)
            } finally {
                releaseEncoder(null, null, stopped = false)
            }
            return
        }
        val codec = encoder.codec
        val input = encoder.inputSurface
        try {
            // The encoder may accept a different surface size than requested; it is stored before
            // the display is created with it.
            surfaceWidth = encoder.width
            surfaceHeight = encoder.height
            codecDescription = encoder.description
            selectedCodec = runCatching { codec.name }.getOrNull()
        } catch (error: Throwable) {
            try {
                fail(phase, error)
            } finally {
                releaseEncoder(codec, input, stopped = false)
            }
            return
        }
        // Errors are held so fail runs first and releaseEncoder still runs afterwards in finally.
        var failure: Throwable? = null
        try {
            if (!closed.get()) {
                phase = "awaitContentLayout"
                // Display creation must happen on the main thread; the worker only waits for its
                // outcome.
                main.post { attachDisplay(input) }
                val deadline = SystemClock.elapsedRealtime() + DISPLAY_START_TIMEOUT_MS
                // Waits in 50 ms slices so a close is seen quickly and the 15 s deadline is
                // enforced; the message reports the expected and the observed content size.
                while (!closed.get()) {
                    if (uiReady.await(50, TimeUnit.MILLISECONDS)) break
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw IllegalStateException(
                            "Экран проекции не готов за ${DISPLAY_START_TIMEOUT_MS / 1_000} с: " +
                                "ожидается ${width}x$height, содержимое ${contentWidth}x$contentHeight",
                        )
                    }
                }
                // uiReady is also released on attach or layout errors; those are rethrown here so
                // they fail the session under the attach stage.
                uiFailure.get()?.let {
                    phase = "attachDisplay"
                    throw it
                }
                if (!closed.get()) drainOutput(codec, encoder)
            }
        } catch (error: Throwable) {
            failure = error
        }
        try {
            failure?.let { fail(phase, it) }
        } finally {
            // The codec was started, so it is stopped before it is released.
            releaseEncoder(codec, input, stopped = true)
        }
    }

    /**
     * Exactly one of packetizer and rawCapture exists, chosen by rawAvcSink. The output contract
     * exists only when the encoder demands validation, and it checks every cropped unit.
     */
    private fun drainOutput(codec: MediaCodec, encoder: VideoCodecs.StartedEncoder) {
        phase = "running"
        val buffers = MediaCodec.BufferInfo()
        val packetizer = if (rawAvcSink == null) {
            AvcPacketizer(separateConfiguration = separateAvcConfiguration)
        } else null
        val rawCapture = if (rawAvcSink != null) RawAvcCapture() else null
        val outputContract = if (encoder.requiresOutputValidation) {
            AvcOutputContract(width, height)
        } else null
        var lastOutputValidation = ""
        // When the accepted surface differs from the requested size, the bitstream is rewritten to
        // the requested visible size. The contract summary is logged only when it changes, not for
        // every frame.
        fun visibleAvc(bytes: ByteArray): ByteArray {
            val visible = if (surfaceWidth == width && surfaceHeight == height) {
                bytes
            } else {
                AvcVisibleCrop.rewrite(bytes, surfaceWidth, surfaceHeight, width, height)
            }
            outputContract?.let { contract ->
                contract.inspect(visible)
                val validation = contract.diagnosticSummary()
                if (validation != lastOutputValidation) {
                    lastOutputValidation = validation
                    CodecDiagnostics.event(
                        "encoder",
                        "output-contract",
                        selectedCodec,
                        "requested=${videoConfig.diagnosticSummary()}; $validation; " +
                            "SPS level is observed, not rewritten; configured fps is not a throughput measurement",
                    )
                }
            }
            return visible
        }
        while (!closed.get()) {
            // getAndSet clears the flag before acting, so a request that arrives meanwhile is kept
            // for the next pass. The packetizer is told to resend configuration alongside the
            // codec sync request.
            if (requestSync.getAndSet(false)) {
                phase = "requestSync"
                syncRequests.incrementAndGet()
                packetizer?.requestConfiguration()
                codecOperation.measure {
                    codec.setParameters(Bundle().apply {
                        putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                    })
                }
            }

            phase = "drain"
            // Each dequeue waits at most 50 ms, so an idle loop re-checks closed and requestSync
            // that often; codecOperation times the call for stall detection.
            val index = codecOperation.measure { codec.dequeueOutputBuffer(buffers, DRAIN_TIMEOUT_US) }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) idleOutputPolls.incrementAndGet()
            // A format change carries configuration in csd-0 and csd-1. Each is normalized to
            // Annex B, joined, cropped and checked, then handed to whichever output path is
            // active. No output buffer belongs to this index, so nothing is released.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                phase = "outputFormat"
                val format = codecOperation.measure { codec.outputFormat }
                outputFormat = format.toString()
                CodecDiagnostics.event("encoder", "outputFormat", selectedCodec, outputFormat)
                val stream = ByteArrayOutputStream()
                repeat(2) { number ->
                    format.getByteBuffer("csd-$number")?.duplicate()?.let { source ->
                        if (source.remaining() > MAX_CONFIGURATION_BYTES) throw IllegalArgumentException("AVC configuration too large")
                        if (source.hasRemaining()) ByteArray(source.remaining()).also(source::get).let {
                            stream.write(AnnexB.normalize(it))
                        }
                    }
                }
                val configuration = visibleAvc(stream.toByteArray())
                packetizer?.configure(configuration)
                rawCapture?.configure(configuration)?.let { deliverRaw(outputContract, it) }
                continue
            }
            // Other negative codes, such as INFO_TRY_AGAIN_LATER, carry no buffer to read or
            // release.
            if (index < 0) continue

            phase = "outputFrame"
            drainedBuffers.incrementAndGet()
            lastOutputBytes = buffers.size
            lastOutputFlags = buffers.flags
            var packets = emptyList<ByteArray>()
            var rawUnit: RawAvcUnit? = null
            var failure: Throwable? = null
            // Errors are held so that releaseOutputBuffer always runs and the buffer returns to
            // the codec before the error leaves the loop.
            try {
                if (buffers.size > 0) {
                    // Frames over 4 MiB are rejected before any copy.
                    if (buffers.size > MAX_FRAME_BYTES) throw IllegalArgumentException("AVC frame too large")
                    val output = checkNotNull(codecOperation.measure { codec.getOutputBuffer(index) })
                    // Position and limit narrow the buffer to the bytes BufferInfo marks as valid.
                    output.position(buffers.offset)
                    output.limit(buffers.offset + buffers.size)
                    val raw = ByteArray(buffers.size).also(output::get)
                    val normalized = visibleAvc(AnnexB.normalize(raw))
                    // Buffers flagged as codec config update the stored configuration; all others
                    // become pictures, marked as key frames when the codec says so.
                    if (buffers.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        configurationBuffers.incrementAndGet()
                        packetizer?.configure(normalized)
                        rawUnit = rawCapture?.configure(normalized, buffers.presentationTimeUs)
                    } else {
                        val keyFrame = buffers.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        packets = packetizer?.packetize(normalized, keyFrame).orEmpty()
                        rawUnit = rawCapture?.picture(normalized, keyFrame, buffers.presentationTimeUs)
                    }
                }
            } catch (error: Throwable) {
                failure = error
            }
            codecOperation.measure { codec.releaseOutputBuffer(index, false) }
            failure?.let { throw it }
            rawUnit?.let { deliverRaw(outputContract, it) }
            // Raw output yields no packets, so after deliverRaw the loop moves on here.
            if (packets.isEmpty() || closed.get()) continue
            outputContract?.requireReady()
            // The last packet is the picture and any earlier ones are configuration; for three
            // packets, two count as configurations and one as a frame.
            val primary = packets.last()
            val frameNumber = frames.incrementAndGet()
            lastFrameAt = SystemClock.elapsedRealtime()
            if (frameNumber == 1L) {
                CodecDiagnostics.event(
                    "encoder",
                    "firstFrame",
                    selectedCodec,
                    "size=${primary.size}; flags=${buffers.flags}; ptsUs=${buffers.presentationTimeUs}; " +
                        "elapsedMs=${lastFrameAt - beganAt}; requested=${videoConfig.diagnosticSummary()}; " +
                        AnnexB.diagnosticSummary(primary),
                )
            }
            phase = "deliverFrame"
            packets.forEachIndexed { indexInGroup, packet ->
                if (closed.get()) return
                val configuration = indexInGroup < packets.lastIndex
                phase = if (configuration) "deliverConfiguration" else "deliverFrame"
                if (configuration) {
                    CodecDiagnostics.event(
                        "encoder",
                        "sendConfiguration",
                        selectedCodec,
                        "size=${packet.size}; ${AnnexB.diagnosticSummary(packet)}",
                    )
                }
                // Each onFrame call runs inside deliveryMonitor, which isFrameDeliveryOverdue
                // reads.
                deliveryMonitor.deliver { onFrame(packet) }
                (if (configuration) deliveredConfigurations else deliveredFrames).incrementAndGet()
            }
        }
    }

    /**
     * Marks closed and queues the UI teardown, then waits through interrupts until the display has
     * let go of the Surface. Stop, codec release and Surface release each go through cleanup, so
     * one failing step does not skip the rest.
     */
    private fun releaseEncoder(codec: MediaCodec?, input: Surface?, stopped: Boolean) {
        closed.set(true)
        requestUiRelease()
        var detached = false
        while (!detached) {
            try {
                uiDetached.await()
                detached = true
            } catch (_: InterruptedException) {
                // Codec objects must not be released before Presentation detaches the Surface.
            }
        }
        if (stopped) cleanup("codec-stop") { codec?.stop() }
        cleanup("codec-release") { codec?.release() }
        cleanup("input-surface-release") { input?.release() }
        codecReleased = true
        // A failed session keeps its failed phase in later snapshots.
        if (failureMessage == null) phase = "closed"
        CodecDiagnostics.event("encoder", "closed", selectedCodec, localDiagnosticState())
    }

    /**
     * Raw units skip packetizing. Configuration units pass straight through, while pictures first
     * need the contract ready and then count as frames; both are timed by deliveryMonitor.
     */
    private fun deliverRaw(contract: AvcOutputContract?, unit: RawAvcUnit) {
        if (closed.get()) return
        if (!unit.isConfiguration) {
            contract?.requireReady()
            val frameNumber = frames.incrementAndGet()
            lastFrameAt = SystemClock.elapsedRealtime()
            if (frameNumber == 1L) {
                CodecDiagnostics.event(
                    "encoder",
                    "firstRawFrame",
                    selectedCodec,
                    "size=${unit.bytes.size}; ptsUs=${unit.presentationTimeUs}; " +
                        "generation=${unit.configurationGeneration}; requested=${videoConfig.diagnosticSummary()}; " +
                        AnnexB.diagnosticSummary(unit.bytes),
                )
            }
        }
        phase = if (unit.isConfiguration) "deliverRawConfiguration" else "deliverRawFrame"
        deliveryMonitor.deliver { rawAvcSink?.invoke(unit) }
        (if (unit.isConfiguration) deliveredConfigurations else deliveredFrames).incrementAndGet()
    }

    private fun attachDisplay(input: Surface) {
        // Must run on the main looper, where the Presentation and its views are created.
        check(Looper.myLooper() == Looper.getMainLooper())
        try {
        if (closed.get()) return
        phase = "attachDisplay"
        // A presentation display that shows only its own content, sized to the encoder surface at
        // medium density and rendering into the codec's input Surface.
        val flags =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
        val created = displays.createVirtualDisplay(
            VIRTUAL_DISPLAY_NAME,
            surfaceWidth,
            surfaceHeight,
            DisplayMetrics.DENSITY_MEDIUM,
            input,
            flags,
        ) ?: error("DisplayManager refused the private virtual display")
        virtualDisplay = created
        displayId = created.display.displayId
        val newPresentation = Presentation(
            appContext, created.display, android.R.style.Theme_Material_NoActionBar_Fullscreen,
        )
        newPresentation.window?.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        presentation = newPresentation
        newPresentation.setCancelable(false)
        // The content is built from the presentation's context, so its views belong to the virtual
        // display. customContent is set before the closed check, so releaseUi can still close
        // content created during a close.
        val content = contentFactory(newPresentation.context, displayId)
        customContent = content
        if (closed.get()) return
        val view = content.view
        contentView = view
        // The first layout either marks the layout ready or stores a size error, then releases
        // uiReady; later layouts return early because the latch is already at zero.
        val clipRoot = object : FrameLayout(newPresentation.context) {
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                if (closed.get()) return
                try {
                    super.onLayout(changed, left, top, right, bottom)
                    if (closed.get() || uiReady.count == 0L) return
                    val current = contentView ?: return
                    contentWidth = current.width
                    contentHeight = current.height
                    // The content must be laid out at exactly the requested size inside a
                    // container at least that large: 1280x720 in a 1280x736 container passes,
                    // while 1280x700 stores a failure.
                    if (
                        contentWidth == this@ProjectionEncoder.width &&
                        contentHeight == this@ProjectionEncoder.height &&
                        this.width >= contentWidth &&
                        this.height >= contentHeight
                    ) {
                        layoutReady = true
                        cacheContentDiagnostics()
                        CodecDiagnostics.event(
                            "encoder",
                            "content-layout",
                            selectedCodec,
                            "content=${contentWidth}x$contentHeight; surface=${surfaceWidth}x$surfaceHeight",
                        )
                    } else {
                        uiFailure.set(IllegalStateException(
                            "Неверный размер экрана проекции: содержимое ${contentWidth}x$contentHeight, " +
                                "контейнер ${this.width}x${this.height}, ожидается " +
                                "${this@ProjectionEncoder.width}x${this@ProjectionEncoder.height}",
                        ))
                    }
                    uiReady.countDown()
                } catch (error: Throwable) {
                    fail("content-layout", error)
                }
            }

            // Counts real draws; lastDrawAt drives the refresh policy, and the tick count feeds
            // the stall watchdog.
            override fun dispatchDraw(canvas: Canvas) {
                if (closed.get()) return
                try {
                    super.dispatchDraw(canvas)
                    drawTicks.incrementAndGet()
                    lastDrawAt = SystemClock.elapsedRealtime()
                } catch (error: Throwable) {
                    fail("content-draw", error)
                }
            }
        }.apply {
            setBackgroundColor(Color.BLACK)
            // The content keeps the fixed requested size whatever the display size; the black
            // background covers any extra surface area.
            addView(view, FrameLayout.LayoutParams(this@ProjectionEncoder.width, this@ProjectionEncoder.height))
        }
        presentationRoot = clipRoot
        newPresentation.setContentView(clipRoot)
        newPresentation.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        newPresentation.window?.setDimAmount(0f)
        newPresentation.show()
        // The window is stretched to the full display after show.
        newPresentation.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        cacheContentDiagnostics()
        // Starts the refresh poll only once the view tree exists.
        if (!closed.get()) main.post(refresh)
        } catch (error: Throwable) {
            // Errors go to uiFailure instead of fail, so the worker reports them under its own
            // stage and still releases the codec.
            uiFailure.set(error)
        } finally {
            // On success uiReady stays closed, and the worker keeps waiting for the first layout.
            if (closed.get() || uiFailure.get() != null) uiReady.countDown()
        }
    }

    /**
     * Main-thread teardown that runs at most once. Removing all pending posts first keeps refresh
     * runs and queued touches away from torn-down views. Content is closed, then the presentation
     * dismissed, then the virtual display released, each through cleanup.
     */
    private fun releaseUi() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (uiReleased) return
        main.removeCallbacksAndMessages(null)
        gestureActive = false
        wireTouches.clear()
        activeTouchPointers = 0
        contentView = null
        presentationRoot = null
        val retiredContent = customContent
        this.retiredContent = retiredContent
        customContent = null
        retiredContent?.let { content ->
            cleanup("content-close") { content.close() }
        }
        // A forced snapshot keeps the retired content's final state despite rate limiting.
        cacheContentDiagnostics(retiredContent, force = true)
        presentation?.also { dialog ->
            presentation = null
            cleanup("presentation-dismiss") { dialog.dismiss() }
        }
        virtualDisplay?.also { display ->
            virtualDisplay = null
            cleanup("display-release") { display.release() }
        }
        uiReleased = true
    }

    /**
     * Records the most recent cleanup error and logs it, but never throws, so teardown continues.
     */
    private fun cleanup(stage: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Throwable) {
            cleanupFailure = "$stage: ${error.javaClass.simpleName}: ${error.message}"
            CodecDiagnostics.failure("encoder", stage, selectedCodec, error = error)
        }
    }

    /**
     * uiDetached is counted down in finally, so a waiting worker is freed even if releaseUi
     * throws. If the main looper rejects the post, the latch is released directly and the
     * rejection is recorded.
     */
    private fun requestUiRelease() {
        if (!uiReleaseQueued.compareAndSet(false, true)) return
        val posted = main.post {
            try {
                releaseUi()
            } finally {
                uiDetached.countDown()
                // Without a started worker nothing else marks the codec side as released.
                if (!started.get()) {
                    codecReleased = true
                    if (failureMessage == null) phase = "closed"
                }
            }
        }
        if (!posted) {
            cleanupFailure = "UI looper rejected cleanup"
            uiDetached.countDown()
            if (!started.get()) codecReleased = true
        }
    }

    // Snapshots are rate-limited by the refresh policy unless forced.
    private fun cacheContentDiagnostics(
        selected: VirtualDisplayContent? = customContent,
        force: Boolean = false,
    ) {
        // With no content the previous snapshot stays as it is.
        selected ?: return
        val now = SystemClock.elapsedRealtime()
        if (!refreshPolicy.needsSnapshot(now, force)) return
        // Text is cut to 4,096 characters; a throwing content keeps only the error class name.
        val snapshot = runCatching { selected.diagnosticState().take(MAX_DIAGNOSTIC_CHARS) }
        contentDiagnosticState = snapshot.exceptionOrNull()
            ?.let { "diagnostic error: ${it.javaClass.simpleName}" }
            ?: snapshot.getOrNull()
        contentSnapshotAt = now
        diagnosticSnapshots.incrementAndGet()
    }

    /**
     * Only the first close acts, and a failed phase is kept. The worker is freed from waiting and
     * the UI teardown queued; the codec itself is released by the worker in releaseEncoder.
     */
    override fun close() {
        synchronized(lifecycleLock) {
            if (!closed.compareAndSet(false, true)) return
            if (failureMessage == null) phase = "closing"
        }
        uiReady.countDown()
        requestUiRelease()
    }

    /**
     * Any state without a case here, including STATE_UNKNOWN, is named UNKNOWN.
     */
    private fun displayStateName(state: Int) = when (state) {
        Display.STATE_OFF -> "OFF"
        Display.STATE_ON -> "ON"
        Display.STATE_DOZE -> "DOZE"
        Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
        Display.STATE_VR -> "VR"
        Display.STATE_ON_SUSPEND -> "ON_SUSPEND"
        else -> "UNKNOWN"
    }

    private companion object {
        const val VIRTUAL_DISPLAY_NAME = "QD Drive Android Auto"
        /**
         * Refresh poll every 500 ms, and dequeue waits of 50 ms given in microseconds.
         */
        const val REFRESH_POLL_MS = 500L
        const val DRAIN_TIMEOUT_US = 50_000L
        const val MAX_DIAGNOSTIC_CHARS = 4_096
        /**
         * 256 * 1024 = 262,144 bytes per configuration buffer; frames may reach 4 * 1024 * 1024 =
         * 4,194,304 bytes.
         */
        const val MAX_CONFIGURATION_BYTES = 256 * 1024
        const val MAX_FRAME_BYTES = 4 * 1024 * 1024
        /**
         * The worker gives up waiting for the first content layout after 15 seconds.
         */
        const val DISPLAY_START_TIMEOUT_MS = 15_000L
        const val DISPLAY_ID_NONE = -1
    }
}
