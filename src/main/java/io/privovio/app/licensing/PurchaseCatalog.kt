/*
 * Purchase flags: enabled, and prodamusAvailable, which is false unless given.
 */
package io.privovio.app.licensing

data class PurchaseCatalog(
    val enabled: Boolean,
    val prodamusAvailable: Boolean = false,
)
