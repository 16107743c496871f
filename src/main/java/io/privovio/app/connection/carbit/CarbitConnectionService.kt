/*
 * Opens a USB accessory, runs a CarbitSession on its descriptor in its own thread, and turns the
 * session's callbacks into AppState updates and a ProjectionEncoder whose access units go back
 * into the session. At most one Connection is current at a time, held in connection under
 * lifecycleLock; callbacks and endings check that their connection is still current, so a stale
 * session changes nothing. Ending a connection detaches it and hands it to retire, which closes
 * the session, the descriptor and the backend lease on a background thread while retiring counts
 * it. Only after that does the main thread reopen the accessory for a retry or recovery, or call
 * settle, which opens a deferred start or stops the service. Encoders are started and stopped only
 * from main-thread posts.
 */
package io.privovio.app.connection.carbit

import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import io.privovio.app.AppState
import io.privovio.app.BuildConfig
import io.privovio.app.ConnectionState
import io.privovio.app.DriveSettings
import io.privovio.app.R
import io.privovio.app.auto.AaContent
import io.privovio.app.connection.OnStartCommandAccessoryMatch
import io.privovio.app.connection.ProjectionEncoder
import io.privovio.app.connection.ResumeDeferredAccessoryMatch
import io.privovio.app.connection.DeferredServiceStart
import io.privovio.app.connection.UsbAccessoryMatches
import io.privovio.app.connection.UsbBackendLease
import io.privovio.app.connection.UsbBackendOwnership
import io.privovio.app.connection.UsbServiceStartPolicy
import io.privovio.app.connection.UsbStartDispatch
import io.privovio.app.connection.VideoResources
import io.privovio.app.connection.connectionNotification
import io.privovio.app.connection.VideoSourceReleaseBarrier
import io.privovio.app.connection.accessory
import io.privovio.app.i18n.L
import io.privovio.app.i18n.LocalizedService
import io.privovio.app.i18n.UiMessage
import io.privovio.carbit.CarbitSession
import io.privovio.carbit.CarbitTouchEvent
import io.privovio.carbit.CarbitVideoConfig
import io.privovio.protocol.QdVideoConfig
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Projects to a Carbit head unit: one [CarbitSession] per opened accessory descriptor, with the
 * start policy, backend lease and video pieces of the QDLink service.
 */
class CarbitConnectionService : LocalizedService() {
    /** One opened descriptor and the session running on it. */
    private class Connection(
        val sessionId: Long,
        val accessory: UsbAccessory,
        val descriptor: ParcelFileDescriptor,
        val lease: Any,
        /** The session whose acknowledgement timeout this one recovers; 0 for a first session. */
        val recoveryOf: Long,
    ) {
        /**
         * Assigned in open before the connection becomes current and before the session thread
         * starts, so listeners and retire always find it set.
         */
        lateinit var session: CarbitSession
        /**
         * Written on the main thread by startVideo and stopVideo, but read without that hop by the
         * key-frame and touch callbacks.
         */
        @Volatile var encoder: ProjectionEncoder? = null
    }

    /**
     * Guards connection, which the main thread, the session threads and the retire threads all
     * read.
     */
    private val lifecycleLock = Any()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Count of retire threads not yet finished; raised before the thread starts and lowered in its
     * finally, so a throwing close still brings it back to zero.
     */
    private val retiring = AtomicInteger()
    /**
     * Holds one start that arrived while a descriptor was still releasing; settle takes it out.
     */
    private val deferred = DeferredServiceStart<UsbAccessory>()
    private val settings by lazy { DriveSettings(this) }
    private val usb by lazy { getSystemService(UsbManager::class.java) }
    private var connection: Connection? = null
    /** Set by a stop, so that a retry or recovery still releasing does not open again. */
    @Volatile private var stopped = false

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground()
        // True when the system hands back an intent kept by an earlier START_REDELIVER_INTENT.
        val redelivered = flags and START_FLAG_REDELIVERY != 0
        val stopRequested = intent?.action == ACTION_STOP
        // A revoked or stale dispatch opens nothing; settle still resumes a deferred start or
        // stops an idle service.
        if (!UsbStartDispatch.delivered(UsbBackendLease.Backend.CARBIT, intent, redelivered)) {
            AppState.log("CarbitLink: запуск отозван или устарел")
            settle()
            return START_NOT_STICKY
        }
        // A retiring connection counts as owned, so the policy treats the service as busy until
        // the old descriptor is released.
        val owns = synchronized(lifecycleLock) { connection != null } || isRetiring()
        val requested = intent?.accessory()
        val decision = UsbServiceStartPolicy.decide(
            stopRequested = stopRequested,
            ownsConnection = owns,
            redelivered = redelivered,
            reconnectEnabled = settings.reconnect,
            requested = requested,
            inventory = { usb.accessoryList.orEmpty().toList() },
            permitted = usb::hasPermission,
            retiringConnection = isRetiring(),
            sameAccessory = OnStartCommandAccessoryMatch(UsbAccessoryMatches),
        )
        AppState.log("CarbitLink: запуск ${decision.action} (${decision.reason})")
        when (decision.action) {
            UsbServiceStartPolicy.Action.STOP -> stopProjection()
            UsbServiceStartPolicy.Action.KEEP -> Unit
            UsbServiceStartPolicy.Action.DEFER -> {
                // A new start lifts an earlier stop, so a retry or recovery still releasing may
                // reopen.
                stopped = false
                // Kept with its startId until settle finds nothing retiring.
                deferred.offer(checkNotNull(decision.accessory), startId, redelivered)
            }
            UsbServiceStartPolicy.Action.OPEN -> {
                stopped = false
                open(checkNotNull(decision.accessory), recoveryOf = 0L)
            }
            UsbServiceStartPolicy.Action.IGNORE -> settle()
        }
        // DEFER and a failed open leave no current connection, so both count as not accepted.
        val accepted = synchronized(lifecycleLock) { connection != null }
        return if (UsbServiceStartPolicy.shouldRedeliver(accepted, settings.reconnect, stopRequested)) {
            START_REDELIVER_INTENT
        } else {
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        // Set first so that a retire already running settles instead of reopening.
        stopped = true
        deferred.clear()
        // Drops queued startVideo polls and stopVideo posts; the retire below posts its own
        // stopVideo afterwards.
        main.removeCallbacksAndMessages(null)
        // The connection is taken out under the lock and retired outside it.
        synchronized(lifecycleLock) { connection?.also { connection = null } }?.let(::retire)
        instance = null
        super.onDestroy()
    }

    /** Ends the projection at the user's or the router's request. */
    fun stopProjection() {
        stopped = true
        deferred.clear()
        // Cleared under the lock, so a failure ending this connection at the same moment finds it
        // no longer current and does nothing.
        val current = synchronized(lifecycleLock) { connection.also { connection = null } }
        publishEnded(L.message(R.string.connection_stopped), UiMessage())
        // With nothing current, settle stops the service unless a retire is still running; that
        // retire's last post settles again.
        if (current == null) settle() else retire(current)
    }

    /** Opens the last accessory again; false when there is nothing to retry or it is releasing. */
    fun retryProjection(): Boolean {
        if (isRetiring()) return false
        val current = synchronized(lifecycleLock) { connection.also { connection = null } } ?: return false
        // Cleared before retire, because retire's final post reopens only while stopped is false.
        stopped = false
        AppState.log("CarbitLink: повтор проекции")
        // The reopen happens only after the old session, descriptor and lease are released, from
        // retire's final main-thread post.
        retire(current, reopen = current.accessory)
        return true
    }

    /** True while a previous session or its descriptor is still being released. */
    fun isRetiring(): Boolean = retiring.get() > 0

    private fun open(accessory: UsbAccessory, recoveryOf: Long) {
        // A fresh object serves as this connection's token in the lease; the same object is passed
        // to release later.
        val lease = Any()
        // The lease comes first; when another backend holds USB, no descriptor is opened.
        if (!UsbBackendOwnership.lease.acquire(lease, UsbBackendLease.Backend.CARBIT)) {
            AppState.log("CarbitLink: USB занят другим подключением")
            settle()
            return
        }
        // An exception from openAccessory counts as a null descriptor.
        val descriptor = runCatching { usb.openAccessory(accessory) }.getOrNull()
        if (descriptor == null) {
            UsbBackendOwnership.lease.release(lease)
            if (recoveryOf != 0L) {
                // The recovery failed before it had a session of its own.
                CarbitDiagnostics.recordRecovery(recoveryOf, 0L, "usb_not_opened")
                publishEnded(L.message(R.string.carbit_recovery_failed), L.message(R.string.usb_not_opened))
            } else {
                publishEnded(L.message(R.string.usb_not_opened), UiMessage())
            }
            // settle may open a deferred start; otherwise it stops the service.
            settle()
            return
        }
        // Ids rise by one from the clock-seeded start, so each session in the process gets its
        // own.
        val sessionId = sessionIds.incrementAndGet()
        val opened = Connection(sessionId, accessory, descriptor, lease, recoveryOf)
        // Input and output streams share the one accessory descriptor.
        opened.session = CarbitSession(
            FileInputStream(descriptor.fileDescriptor),
            FileOutputStream(descriptor.fileDescriptor),
            Listener(opened),
            CarbitSession.PhoneInfo(
                installationId(),
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.SDK_INT,
                packageName,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
            ),
        )
        // Made current before AppState and the session thread see it, so the first callbacks pass
        // isCurrent.
        synchronized(lifecycleLock) { connection = opened }
        // A new ConnectionState replaces the whole state, tagged with the session id that update
        // compares against.
        AppState.update {
            ConnectionState(
                sessionId = sessionId,
                status = L.message(R.string.head_unit_system_carbit),
                statusDetail = L.message(R.string.waiting_display_params),
                usbOpen = true,
            )
        }
        log(opened, "CarbitLink: USB открыт; сессия $sessionId; восстановление=$recoveryOf")
        // session.run blocks for the session's whole life, so it gets its own thread named after
        // the session id.
        Thread({
            // A failure reaches the listener's onFailure; the exception adds nothing.
            runCatching { opened.session.run() }
        }, "carbit-usb-$sessionId").start()
    }

    /**
     * Every state change goes through update, so a session that is no longer current leaves
     * AppState alone.
     */
    private inner class Listener(private val connection: Connection) : CarbitSession.Listener {
        override fun onVideoConfig(config: CarbitVideoConfig) {
            // A stale session stops here, with no log and no recovery record.
            if (!update(connection) { connected(it, config) }) return
            log(connection, "CarbitLink: экран ${config.width} × ${config.height}, ${config.fps} к/с")
            recovered()
        }

        override fun onVideoStart(config: CarbitVideoConfig) {
            // A START right behind CONFIG makes the session drop the onVideoConfig still queued, so
            // the start publishes the size as well.
            if (!update(connection) {
                    // Keeps the frame count already reached and only rewrites the detail with it.
                    connected(it, config).copy(
                        statusDetail = L.message(R.string.usb_frames, it.frames),
                        videoRequested = true,
                    )
                }
            ) return
            recovered()
            // Encoder work runs on the main thread, where startVideo checks currency again.
            main.post { startVideo(connection, config) }
        }

        override fun onVideoStop(generation: Long) {
            // The encoder is stopped even when the connection is no longer current.
            update(connection) { it.copy(videoRequested = false) }
            main.post { stopVideo(connection) }
        }

        override fun onRequestKeyFrame(generation: Long) {
            connection.encoder?.requestKeyFrame()
        }

        override fun onFrameSent(generation: Long, bytes: Int, ptsUs: Long) {
            update(connection) {
                // Counted from AppState: for example, frames 41 becomes 42 and the detail shows
                // 42.
                it.copy(frames = it.frames + 1, statusDetail = L.message(R.string.usb_frames, it.frames + 1))
            }
        }

        override fun onTouch(event: CarbitTouchEvent) {
            val action = when (event.action) {
                CarbitTouchEvent.Action.DOWN -> MotionEvent.ACTION_DOWN
                CarbitTouchEvent.Action.MOVE -> MotionEvent.ACTION_MOVE
                CarbitTouchEvent.Action.UP -> MotionEvent.ACTION_UP
            }
            // Reaches this connection's encoder, if any, before any currency check; only the
            // counters below depend on it.
            connection.encoder?.touch(action, event.x.toFloat(), event.y.toFloat())
            update(connection) {
                it.copy(touches = it.touches + 1, lastTouch = "${event.action}: ${event.x}, ${event.y}")
            }
        }

        /** A recovery counts as done once its head unit has sent CONFIG again. */
        private fun recovered() {
            // Called from both onVideoConfig and onVideoStart; a first session has recoveryOf 0
            // and records nothing.
            if (connection.recoveryOf != 0L) {
                CarbitDiagnostics.recordRecovery(connection.recoveryOf, connection.sessionId, "connected")
            }
        }

        override fun onDiagnostic(message: String) = log(connection, "CarbitLink: $message")

        override fun onFailure(failure: CarbitSession.Failure) {
            log(connection, "CarbitLink: сбой ${failure.reason}")
            val origin = connection.recoveryOf
            // Each branch records only when end returns true, so a failure after a stop or from a
            // stale session records nothing. Example: session 1001 times out, is ended, and its
            // accessory reopens as session 1002 with recoveryOf 1001; if 1002 then fails, even by
            // timeout, the second branch reports the recovery as failed and records 1001 with
            // 1002.
            when {
                // One automatic recovery per timeout: a recovery session never recovers itself.
                failure.acknowledgementTimeout && origin == 0L -> if (
                    end(
                        connection,
                        status = L.message(R.string.carbit_ack_timeout),
                        detail = L.message(R.string.usb_recovering),
                        recover = true,
                    )
                ) {
                    // A started recovery is recorded under the timed-out session's id on both
                    // sides, with the failure reason.
                    CarbitDiagnostics.recordRecovery(connection.sessionId, connection.sessionId, failure.reason)
                }
                origin != 0L -> if (
                    end(connection, status = L.message(R.string.carbit_recovery_failed), detail = L.raw(failure.reason))
                ) {
                    CarbitDiagnostics.recordRecovery(origin, connection.sessionId, failure.reason)
                }
                else -> end(connection, L.message(R.string.connection_error, failure.reason), UiMessage())
            }
        }
    }

    private fun startVideo(connection: Connection, config: CarbitVideoConfig) {
        // Drops a start that the session has since moved past in generation, and any start for a
        // connection already ended.
        if (!isCurrent(connection) || connection.session.generation != config.generation) return
        when (VideoResources.releases.state()) {
            VideoSourceReleaseBarrier.State.WAITING -> {
                // Polls every VIDEO_POLL_MS until the previous encoder's release finishes,
                // re-checking currency and generation on each pass.
                main.postDelayed({ startVideo(connection, config) }, VIDEO_POLL_MS)
                return
            }
            VideoSourceReleaseBarrier.State.TIMED_OUT -> {
                end(connection, L.message(R.string.video_release_timeout), UiMessage())
                return
            }
            VideoSourceReleaseBarrier.State.READY -> Unit
        }
        // Keeps at most one encoder per connection: any earlier one is closed and handed to the
        // release barrier first.
        stopVideo(connection)
        val session = connection.session
        val generation = config.generation
        // lateinit lets onError compare against this very encoder, so an error from a replaced
        // encoder leaves the new one running.
        lateinit var encoder: ProjectionEncoder
        encoder = ProjectionEncoder(
            context = this,
            width = config.width,
            height = config.height,
            onFrame = {},
            // The session ends itself when no ready frame follows; this only drops the encoder.
            onError = { error ->
                update(connection) { it.copy(statusDetail = L.message(R.string.video_output_error, error.message)) }
                main.post { if (connection.encoder === encoder) stopVideo(connection) }
            },
            videoConfig = QdVideoConfig(config.width, config.height, config.fps, config.bitRate, 1),
            encoderStarter = VideoResources.encoderStarter,
            rawAvcSink = { unit ->
                if (session.submitAvcAccessUnit(
                        unit.bytes, unit.presentationTimeUs, unit.keyFrame, unit.isConfiguration, generation,
                    )
                ) {
                    // Video counts as ready once the session accepts a unit for the generation
                    // this encoder was started with.
                    session.markVideoReady(generation)
                }
            },
            contentFactory = { context, _ -> AaContent(context) },
        )
        // Set before start, so the identity check in onError already matches.
        connection.encoder = encoder
        encoder.start()
    }

    private fun stopVideo(connection: Connection) {
        // Returns at once when no encoder runs, so repeated calls do nothing more.
        val encoder = connection.encoder ?: return
        // Cleared before close, so touch and key-frame callbacks stop reaching the closing
        // encoder.
        connection.encoder = null
        encoder.close()
        // startVideo's barrier check reads its state from VideoResources.releases, which receives
        // this encoder here.
        VideoResources.releases.retire(encoder)
    }

    /** Ends a current connection once; with [recover] its accessory is opened again afterwards. */
    private fun end(connection: Connection, status: UiMessage, detail: UiMessage, recover: Boolean = false): Boolean {
        // detach decides which caller ends a connection; after a stop, a retry or an earlier
        // failure it returns false, so nothing is published or retired twice. With recover, the
        // accessory reopens as a new session whose recoveryOf is this session's id.
        if (!detach(connection)) return false
        publishEnded(status, detail)
        if (recover) {
            retire(connection, reopen = connection.accessory, recoveryOf = connection.sessionId)
        } else {
            retire(connection)
        }
        return true
    }

    /**
     * Closes the session, waits for its threads off those threads, then closes the descriptor and
     * releases the lease; the next start or the recovery only opens after that.
     */
    private fun retire(connection: Connection, reopen: UsbAccessory? = null, recoveryOf: Long = 0L) {
        // Raised before anything else, so settle and the start policy see a retiring connection
        // right away.
        retiring.incrementAndGet()
        // The encoder is touched only on the main thread.
        main.post { stopVideo(connection) }
        Thread({
            try {
                connection.session.close()
                // Waits up to RETIRE_WAIT_MS; a throw counts as not finished, and the descriptor
                // closes either way.
                val finished = runCatching { connection.session.awaitTermination(RETIRE_WAIT_MS) }.getOrDefault(false)
                runCatching { connection.descriptor.close() }
                // The lease is given back only after the descriptor is closed, so the next holder
                // never overlaps that descriptor.
                UsbBackendOwnership.lease.release(connection.lease)
                log(connection, "CarbitLink: сессия освобождена; потоки завершены=$finished")
            } finally {
                // Lowered before the post, so the open or settle that the post triggers no longer
                // sees this retire.
                retiring.decrementAndGet()
                // stopped is read when the post runs, so a stop issued in the meantime turns a
                // reopen into settle.
                main.post { if (reopen != null && !stopped) open(reopen, recoveryOf) else settle() }
            }
        }, "carbit-retire-${connection.sessionId}").start()
    }

    /** Opens a start deferred behind a retiring descriptor, or stops the idle service. */
    private fun settle() {
        // Waits while anything is retiring or a connection is current; the last retire's post
        // calls settle again.
        if (isRetiring() || synchronized(lifecycleLock) { connection != null }) return
        val request = deferred.clear()
        val attached = request?.let { pending ->
            usb.accessoryList.orEmpty().firstOrNull {
                // Opens the currently listed accessory that matches the deferred one and is
                // permitted, not the stored object.
                ResumeDeferredAccessoryMatch(UsbAccessoryMatches)(it, pending.accessory) && usb.hasPermission(it)
            }
        }
        // With no pending start, or no matching permitted accessory, the service stops itself.
        if (attached != null) open(attached, recoveryOf = 0L) else stopSelf()
    }

    private fun detach(connection: Connection): Boolean = synchronized(lifecycleLock) {
        // Compared by identity, not equality, so only the connection object itself matches.
        if (this.connection !== connection) return false
        this.connection = null
        true
    }

    private fun isCurrent(connection: Connection) = synchronized(lifecycleLock) { this.connection === connection }

    /** Applies the change while the connection is current; false for a stale one. */
    private fun update(connection: Connection, change: (ConnectionState) -> ConnectionState): Boolean {
        if (!isCurrent(connection)) return false
        // AppState may carry another session's id; it then stays unchanged, though true is still
        // returned.
        AppState.update { if (it.sessionId == connection.sessionId) change(it) else it }
        return true
    }

    private fun connected(state: ConnectionState, config: CarbitVideoConfig) = state.copy(
        status = L.message(R.string.ui_main_ready_title),
        statusDetail = L.message(R.string.qdlink_waiting_video),
        protocolReady = true,
        width = config.width,
        height = config.height,
    )

    private fun publishEnded(status: UiMessage, detail: UiMessage) {
        AppState.update { it.ended(status, detail) }
    }

    private fun log(connection: Connection, message: String) {
        // Diagnostics get the session-id prefix; the app log gets the bare message.
        CarbitDiagnostics.event("session=${connection.sessionId} $message")
        AppState.log(message)
    }

    /** The head unit pairs by this id, so it outlives sessions. */
    private fun installationId(): String {
        val prefs = settings.prefs
        // Generated once and saved with apply, then read back for every later session.
        return prefs.getString(INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALLATION_ID, it).apply() }
    }

    private fun foreground() {
        val notification = localizedNotification(NOTIFICATION_ID) {
            connectionNotification(Intent(this, CarbitConnectionService::class.java).setAction(ACTION_STOP))
        }
        // Typed as connected-device work; the notification's stop intent comes back through
        // onStartCommand as ACTION_STOP.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    companion object {
        private const val ACTION_STOP = "io.privovio.app.action.STOP_CARBIT"
        private const val NOTIFICATION_ID = 10
        private const val INSTALLATION_ID = "carbit_installation_id"
        private const val VIDEO_POLL_MS = 100L
        /**
         * Cap on waiting for a session's threads before its descriptor is closed anyway.
         */
        private const val RETIRE_WAIT_MS = 5_000L
        // Seeded from the clock so that AppState never shows an id the QDLink service also used.
        private val sessionIds = AtomicLong(System.currentTimeMillis())

        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service
         * exists.
         */
        @Volatile
        private var instance: CarbitConnectionService? = null

        fun getInstance(): CarbitConnectionService? = instance
    }
}
