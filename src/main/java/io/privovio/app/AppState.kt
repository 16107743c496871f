package io.privovio.app

import io.privovio.app.i18n.UiMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * App-wide state shared by the services and the screens: the USB link, the Android Auto status
 * line and the app log that "save log" writes out.
 */
object AppState {
    private val current = AtomicReference(ConnectionState())

    /** The current link state; readable from any thread. */
    val connection: ConnectionState get() = current.get()

    /** The Android Auto status line of the CONNECTION tab; empty until a session reports. */
    @Volatile
    var autoStatus: UiMessage = UiMessage()
        private set

    /** Applies [change] atomically, then tells the observers. */
    fun update(change: (ConnectionState) -> ConnectionState) {
        current.updateAndGet(change)
        notifyChanged()
    }

    fun setAutoStatus(status: UiMessage) {
        autoStatus = status
        notifyChanged()
    }

    // The newest lines only, so a long drive cannot grow the log without bound.
    private val lines = ArrayDeque<String>()

    fun log(message: String) {
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + message
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > 2000) lines.removeFirst()
        }
    }

    fun logText(): String = synchronized(lines) { lines.joinToString("\n") }

    /** Observers run on the caller's thread; screens re-post to their own. */
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    fun observe(observer: () -> Unit) { observers += observer }

    fun removeObserver(observer: () -> Unit) { observers -= observer }

    fun notifyChanged() {
        observers.forEach { it() }
    }
}
