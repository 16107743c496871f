/*
 * Holds an installation identifier, an idempotency key and an optional order.
 */
package io.privovio.app.licensing

data class PurchaseRecord(
    val installation: String,
    val idempotencyKey: String,
    val order: PurchaseOrder? = null,
)
