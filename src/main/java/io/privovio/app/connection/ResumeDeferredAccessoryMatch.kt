package io.privovio.app.connection

import android.hardware.usb.UsbAccessory

/**
 * Compares two accessories through [UsbAccessoryMatches.same].
 */
internal class ResumeDeferredAccessoryMatch(
    private val matches: UsbAccessoryMatches,
) : (UsbAccessory, UsbAccessory) -> Boolean {
    /**
     * Adapts UsbAccessoryMatches.same to a two-accessory Boolean function.
     */
    override fun invoke(first: UsbAccessory, second: UsbAccessory): Boolean = matches.same(first, second)
}
