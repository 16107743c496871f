package io.privovio.app.connection

import io.privovio.app.ConnectionState
import io.privovio.app.R
import io.privovio.app.i18n.L

/** Clears the displayed connection state after a USB detach. */
object UsbRecoveryStatus {
    /**
     * Returns the state unchanged unless shouldClear holds. An endedSessionId of 0 or less never
     * clears, and neither does a live owner or a retained start.
     */
    fun afterDetach(
        state: ConnectionState,
        endedSessionId: Long,
        hasOwner: Boolean,
        retainedStart: Boolean,
    ): ConnectionState =
        if (shouldClear(state.sessionId, endedSessionId, hasOwner, retainedStart)) {
            // sessionId is kept, so the cleared state still names the ended session.
            state.ended(L.message(R.string.car_disconnected), L.message(R.string.usb_detached))
        } else {
            state
        }

    /** Clear only the exact owner/session that ended; never rewrite a newer attempt. */
    fun shouldClear(
        displayedSessionId: Long,
        endedSessionId: Long,
        hasOwner: Boolean,
        retainedStart: Boolean,
    ): Boolean = endedSessionId > 0 && displayedSessionId == endedSessionId && !hasOwner && !retainedStart
}
