package io.privovio.app.connection

import io.privovio.protocol.QdTouchEvent

/** Video source that accepts complete multi-touch events. */
interface QdTouchSource {
    /**
     * Encoders implementing this receive every finger. Other encoders get only the first finger's
     * action and position.
     */
    fun touch(event: QdTouchEvent)
}
