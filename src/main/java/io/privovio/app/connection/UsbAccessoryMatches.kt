/*
 * Feeds AccessoryMatcher a descriptor built from an accessory's manufacturer, model, description,
 * version and uri, plus its serial as a separate key. Both functions delegate straight to that
 * matcher, and detached passes attachedAndPermitted through unchanged.
 */
package io.privovio.app.connection

import android.hardware.usb.UsbAccessory

/** Matches USB accessories by descriptor and serial. */
internal object UsbAccessoryMatches {
    private val matcher = AccessoryMatcher(
        { AccessoryMatcher.Descriptor(it.manufacturer, it.model, it.description, it.version, it.uri) },
        UsbAccessory::getSerial,
    )

    fun same(first: UsbAccessory?, second: UsbAccessory?): Boolean =
        matcher.same(first, second)

    fun detached(
        detached: UsbAccessory?,
        tracked: UsbAccessory?,
        attachedAndPermitted: (UsbAccessory) -> Boolean,
    ): Boolean = matcher.detached(detached, tracked, attachedAndPermitted)
}
