/*
 * Server order state; statuses are plain strings, and the price defaults to the only price
 * PurchasePolicy accepts.
 */
package io.privovio.app.licensing

data class PurchaseOrder(
    val id: String,
    val accessToken: String,
    val checkoutUrl: String = "",
    val paymentStatus: String = "pending",
    val licenseStatus: String = "pending",
    val amountMinor: Int = PurchasePolicy.PRICE_MINOR,
    val currency: String = PurchasePolicy.CURRENCY,
)
