package io.privovio.app

import io.privovio.app.i18n.UiMessage

/** What the screens show of the USB link; replaced whole through [AppState.update]. */
data class ConnectionState(
    val sessionId: Long = 0L,
    val status: UiMessage = UiMessage(R.string.connect_usb_hint),
    val statusDetail: UiMessage = UiMessage(),
    val usbOpen: Boolean = false,
    /** The head unit has described itself (QDLink car info, Carbit CONFIG). */
    val protocolReady: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val videoRequested: Boolean = false,
    val frames: Long = 0L,
    val touches: Long = 0L,
    val lastTouch: String = "",
) {
    /** The link is down: nothing open, ready or asked for, with why. */
    fun ended(status: UiMessage, detail: UiMessage = UiMessage()) = copy(
        status = status,
        statusDetail = detail,
        usbOpen = false,
        protocolReady = false,
        videoRequested = false,
    )
}
