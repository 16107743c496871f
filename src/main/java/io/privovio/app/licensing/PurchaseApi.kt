package io.privovio.app.licensing

/**
 * Declares the purchase backend: catalog, idempotent order creation, order lookup, status refresh
 * and license download.
 */
interface PurchaseApi {
    fun catalog(): PurchaseCatalog
    fun create(identity: PurchaseIdentity, idempotencyKey: String): PurchaseOrder
    fun resolve(identity: PurchaseIdentity): PurchaseOrder?
    fun status(order: PurchaseOrder): PurchaseOrder
    fun license(order: PurchaseOrder): ByteArray
}
