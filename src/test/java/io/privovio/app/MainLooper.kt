package io.privovio.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Turns the main looper, to which the app's threads post, until [condition] holds; fails after
 * [timeoutMs] with the link's state.
 */
fun awaitOnMain(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out: $what; ${AppState.connection}" }
        Thread.sleep(10)
    }
}
