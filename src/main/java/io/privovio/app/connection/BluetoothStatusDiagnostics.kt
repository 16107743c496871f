/*
 * Keeps a process-wide Bluetooth status log: event counts replies by message prefix and buffers
 * session-tagged lines, and report joins these with the current option setting and permission into
 * a text block. initialize must run first, or report prints both the option and the permission as
 * null. The object's monitor guards the counters and the buffer.
 */
package io.privovio.app.connection

import android.content.Context
import io.privovio.app.DriveSettings
import kotlin.collections.ArrayDeque

object BluetoothStatusDiagnostics {
    @Volatile
    private var app: Context? = null
    private val events = ArrayDeque<String>()
    private var queries = 0L
    private var repliesConnected = 0L
    private var repliesUnknown = 0L

    fun initialize(context: Context) {
        app = context.applicationContext
    }

    @Synchronized
    fun event(session: Long, message: String) {
        if (message.startsWith("BT_AUTO_CONNECTED query")) queries += 1
        if (message.startsWith("BT_AUTO_CONNECTED reply=2")) repliesConnected += 1
        if (message.startsWith("BT_AUTO_CONNECTED reply=0")) repliesUnknown += 1
        events.addLast("session=$session ${message.take(420)}")
        // Drops the oldest lines so at most 24 remain; each stored message is cut to 420
        // characters.
        while (events.size > 24) events.removeFirst()
    }

    fun report(): String {
        val context = app
        val enabled = context?.let { DriveSettings(it).bluetoothStatus }
        val permission = context?.let(BluetoothConnectionProbe::hasPermission)
        // The setting and permission are read before taking the lock, so only the counters and
        // buffer are read under it.
        return synchronized(this) {
            buildString {
                appendLine("QDLink Bluetooth status: option=$enabled; permission=$permission")
                appendLine("queries=$queries; repliesConnected=$repliesConnected; repliesNotConfirmed=$repliesUnknown")
                appendLine("Reply 0 means connection not confirmed; reply 2 requires an exact HU address match.")
                appendLine("Process-local counters; USB write completion is not proof of HU behavior.")
                events.forEach { appendLine(it) }
            }
        }
    }
}
