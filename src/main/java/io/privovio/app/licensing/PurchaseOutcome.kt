/*
 * Closed set of purchase results; Checkout alone carries data, the link to open for payment.
 */
package io.privovio.app.licensing

internal sealed class PurchaseOutcome {
    data class Checkout(val url: String) : PurchaseOutcome()
    data object Activated : PurchaseOutcome()
    data object WaitingPayment : PurchaseOutcome()
    data object IssuingLicense : PurchaseOutcome()
    data object Refunded : PurchaseOutcome()
    data object NoPurchase : PurchaseOutcome()
}
