/*
 * Tracks whether a rationale prompt must come before a USB connect. selectChery,
 * selectBluetoothProfile and connectUsb only set pending flags, and next consumes them while in
 * the foreground. complete ends a prompt and carries any pending USB request into
 * usbContinuationPending, so the next foreground next returns CONNECT_USB whatever the permission
 * is.
 */
package io.privovio.app.connection

class CheryBluetoothPermissionFlow(
    usbPending: Boolean = false,
    selectionPending: Boolean = false,
    promptActive: Boolean = false,
    usbContinuationPending: Boolean = false,
) {
    enum class Step { NONE, SHOW_RATIONALE, CONNECT_USB }

    var usbPending: Boolean = usbPending
        private set
    var selectionPending: Boolean = selectionPending
        private set
    var promptActive: Boolean = promptActive
        private set
    var usbContinuationPending: Boolean = usbContinuationPending
        private set

    fun selectChery() {
        selectionPending = true
    }

    fun selectBluetoothProfile() {
        selectionPending = true
    }

    fun connectUsb() {
        usbPending = true
    }

    /**
     * Branch order matters: in the background nothing changes, and a continuation wins even over
     * an active prompt.
     */
    fun next(chery: Boolean, permissionGranted: Boolean, foreground: Boolean): Step =
        when {
            !foreground -> Step.NONE
            usbContinuationPending -> {
                usbContinuationPending = false
                usbPending = false
                selectionPending = false
                promptActive = false
                Step.CONNECT_USB
            }
            // While a prompt is showing, repeated calls keep returning NONE instead of showing it
            // again.
            promptActive || (!usbPending && !selectionPending) -> Step.NONE
            chery && !permissionGranted -> {
                promptActive = true
                Step.SHOW_RATIONALE
            }
            else -> {
                // With only selectionPending set, this clears the flags and returns NONE; with
                // usbPending set, it returns CONNECT_USB.
                val connect = usbPending
                usbPending = false
                selectionPending = false
                promptActive = false
                if (connect) Step.CONNECT_USB else Step.NONE
            }
        }

    fun complete() {
        usbContinuationPending = usbContinuationPending || usbPending
        usbPending = false
        selectionPending = false
        promptActive = false
    }
}
