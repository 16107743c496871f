package io.privovio.app.connection

import io.privovio.app.AppState
import io.privovio.app.R
import io.privovio.app.i18n.L
import io.privovio.protocol.QdBluetoothQuery
import io.privovio.protocol.QdCarBluetoothQuery
import io.privovio.protocol.QdLinkSession
import io.privovio.protocol.QdLinkV2Session
import io.privovio.protocol.QdTouchEvent
import io.privovio.protocol.QdVideoConfig
import android.os.SystemClock
import android.view.MotionEvent
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

/**
 * Delegates one QDLink protocol signal to the specific running connection.
 */
internal class ConnectProtocolListener(
    private val service: QdConnectionService,
    private val connection: QdConnectionService.Connection,
    private val delayedControl: DelayedControlWriter,
) : QdLinkSession.Listener {
    override fun send(frame: ByteArray) = service.writeFrame(connection, frame)
    override fun sendDelayed(frame: ByteArray, delayMillis: Long) = delayedControl.send(frame, delayMillis)
    override fun onProtocolSelected(version: String) {
        service.update(connection) {
            it.copy(
                status = L.message(R.string.qdlink_negotiating, version),
                statusDetail = L.message(R.string.waiting_display_params),
            )
        }
        service.log(connection, "QDLink: выбран протокол $version")
    }

    override fun onCarInfo(width: Int, height: Int) {
        // Unlike the other callbacks, a stale session fails here with an IOException instead of
        // returning quietly.
        if (!service.isCurrent(connection)) throw IOException(L.text(R.string.session_closed))
        // Accepts only even sizes within 320..4096 by 240..2160. For example, 1280 × 720 passes,
        // while 1281 × 720 and 4098 × 720 are rejected.
        if (width !in 320..4096 || height !in 240..2160 || width % 2 != 0 || height % 2 != 0) {
            throw IOException(L.text(R.string.unsupported_display_size, width, height))
        }
        connection.width = width
        connection.height = height
        // Only the first size report sets readyAt, so later reports keep the original timestamp.
        if (connection.readyAt == 0L) connection.readyAt = SystemClock.elapsedRealtime()
        service.update(connection) {
            qdLinkCarInfoState(it, connection.protocol?.protocolName, width, height)
        }
        service.log(connection, "Экран QDLink ${connection.protocol?.protocolName}: $width × $height")
    }

    override fun onVideoState(playing: Boolean) {
        if (!service.isCurrent(connection)) return
        service.update(connection) { it.copy(videoRequested = playing) }
        service.log(connection, if (playing) "Магнитола запросила видео" else "Магнитола остановила видео")
        when {
            playing -> service.startProjection(connection)
            else -> service.stopVideo(connection)
        }
    }

    override fun onVideoConfig(config: QdVideoConfig) {
        if (!service.isCurrent(connection)) return
        val previous = connection.videoConfig
        connection.videoConfig = config
        service.log(connection, "QDLink: параметры видеопотока ${config.diagnosticSummary()}")
        // The codec is rebuilt only when the config really changed and an encoder exists.
        // Otherwise the new config is just stored.
        if (previous == config || connection.encoder == null) return
        service.log(connection, "QDLink: пересоздание кодека после изменения параметров магнитолой")
        service.stopVideo(connection)
        // Projection restarts only if the protocol still reports playback.
        if (connection.protocol?.isPlaying == true) service.startProjection(connection)
    }

    override fun onKeyFrameRequest() {
        if (service.isCurrent(connection)) connection.encoder?.requestKeyFrame()
    }

    /**
     * The whole handler holds lifecycleLock, so the current-session check and the encoder use
     * happen under one lock.
     */
    override fun onTouch(event: QdTouchEvent) = synchronized(service.lifecycleLock) {
        if (!service.isCurrent(connection)) return@synchronized
        val fingers = event.fingers()
        // Logs only when a new maximum pointer count is seen, not on every event.
        if (fingers.size > connection.maxTouchPointers) {
            connection.maxTouchPointers = fingers.size
            AppState.log("TOUCH pointers=${fingers.size}; ids=${fingers.joinToString(",") { it.id().toString() }}; actions=${fingers.joinToString(",") { it.action().toString() }}")
        }
        val encoder = connection.encoder
        (encoder as? QdTouchSource)?.touch(event)
        // An event with no fingers stops here, after the multi-touch forward, and does not count
        // as a touch.
        val finger = fingers.firstOrNull() ?: return@synchronized
        // Protocol actions 1/2/3 are down/up/move; anything else cancels the gesture.
        val action = when (finger.action()) {
            QdTouchEvent.ACTION_DOWN -> MotionEvent.ACTION_DOWN
            QdTouchEvent.ACTION_UP -> MotionEvent.ACTION_UP
            QdTouchEvent.ACTION_MOVE -> MotionEvent.ACTION_MOVE
            else -> MotionEvent.ACTION_CANCEL
        }
        if (encoder !is QdTouchSource) {
            encoder?.touch(action, finger.x(), finger.y())
        }
        AppState.update {
            it.copy(touches = it.touches + 1, lastTouch = "n=${fingers.size}; ${finger.action()}: ${finger.x().toInt()}, ${finger.y().toInt()}")
        }
    }

    /**
     * Truncated to 80 characters to keep one bad command from flooding the log.
     */
    override fun onUnknownCommand(command: String) =
        service.log(connection, "QDLink: неизвестная команда ${command.take(80)}")

    override fun onBluetoothQuery(query: QdBluetoothQuery, reply: QdLinkV2Session.BluetoothReply) {
        if (!service.isCurrent(connection)) return
        // With the option off, the query is answered false without probing.
        if (!service.settings.bluetoothStatus) {
            connection.writeLock.ownedBluetoothReply({ service.isCurrent(connection) }) {
                onProtocolDiagnostic("BT_AUTO_CONNECTED result=not_confirmed reason=option_disabled")
                reply.reply(false)
            }
            return
        }
        // The probe answers later, so isCurrent is checked again at each hop: callback, queued
        // task, and under writeLock.
        connection.bluetoothProbe.check(query.address()) { result ->
            if (!service.isCurrent(connection)) return@check
            try {
                connection.bluetoothReplies.execute {
                    if (!service.isCurrent(connection)) return@execute
                    val hasPermission = BluetoothConnectionProbe.hasPermission(service)
                    try {
                        // writeLock serialises this reply with other frame writes, and the
                        // diagnostic is logged in the same critical section.
                        synchronized(connection.writeLock) {
                            if (!service.isCurrent(connection)) return@synchronized
                            // The answer is true only if the probe matched, permission is held,
                            // and the option is still on when replying.
                            val connected = result.connected &&
                                hasPermission &&
                                service.settings.bluetoothStatus
                            onProtocolDiagnostic(
                                "BT_AUTO_CONNECTED result=${if (connected) "matched" else "not_confirmed"} reason=${result.reason}; permission=$hasPermission; option=${service.settings.bluetoothStatus}",
                            )
                            reply.reply(connected)
                        }
                    } catch (error: IOException) {
                        // A failed reply write ends the connection.
                        service.stopConnection(connection, L.message(R.string.connection_error, error.message))
                    }
                }
            } catch (_: RejectedExecutionException) {
                if (service.isCurrent(connection)) {
                    onProtocolDiagnostic("BT_AUTO_CONNECTED reply_dropped reason=reply_queue_full")
                }
            }
        }
    }

    override fun onCarBluetoothQuery(
        query: QdCarBluetoothQuery,
        reply: QdLinkV2Session.CarBluetoothReply,
    ) {
        if (!service.isCurrent(connection)) return
        connection.carBluetoothProbe.check(query.address()) { result ->
            if (!service.isCurrent(connection)) return@check
            try {
                connection.bluetoothReplies.execute {
                    if (!service.isCurrent(connection)) return@execute
                    try {
                        synchronized(connection.writeLock) {
                            if (!service.isCurrent(connection)) return@synchronized
                            val hasPermission = BluetoothConnectionProbe.hasPermission(service)
                            // Without permission the answer is UNAVAILABLE, whatever the probe
                            // found.
                            val comparison = if (hasPermission) {
                                result.comparison
                            } else {
                                QdLinkV2Session.BluetoothComparison.UNAVAILABLE
                            }
                            onProtocolDiagnostic(
                                "CARBTADDRESS result=$comparison reason=${result.reason}; permission=$hasPermission; ${query.diagnosticSummary()}",
                            )
                            reply.reply(comparison)
                        }
                    } catch (error: IOException) {
                        service.stopConnection(
                            connection,
                            L.message(R.string.connection_error, error.message),
                        )
                    }
                }
            } catch (_: RejectedExecutionException) {
                if (service.isCurrent(connection)) {
                    onProtocolDiagnostic("CARBTADDRESS reply_dropped reason=reply_queue_full")
                }
            }
        }
    }

    override fun onProtocolDiagnostic(message: String) {
        // Bluetooth diagnostics are always recorded under the session id, but reach the connection
        // log only while it is current.
        if (
            message.startsWith("BT_AUTO_CONNECTED") ||
            message.startsWith("CARBTADDRESS")
        ) {
            BluetoothStatusDiagnostics.event(connection.sessionId, message)
            if (service.isCurrent(connection)) service.diagnosticLog(connection, "QDLink $message")
            return
        }
        service.log(connection, "QDLink $message")
    }
}
