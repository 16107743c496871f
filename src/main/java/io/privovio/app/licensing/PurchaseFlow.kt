/*
 * Runs the license purchase: check() reconciles a stored or server-resolved order without opening
 * checkout, while buy() reuses an existing order or creates one under a persisted idempotency key.
 * Both paths validate and store the order through save() before finish() maps its payment and
 * license status to an outcome, importing the license once it is issued. One lock, shared by every
 * instance, makes these calls run one at a time.
 */
package io.privovio.app.licensing

import java.util.UUID

internal class PurchaseFlow(
    private val store: PurchaseStore,
    private val api: PurchaseApi,
    private val identity: PurchaseIdentity,
) {
    fun catalog(): PurchaseCatalog = api.catalog()

    /**
     * Polls the stored order id first. An authorization failure falls back to resolving by
     * identity, and any other error propagates.
     */
    fun check(): PurchaseOutcome = synchronized(operationLock) {
        if (identity.isLicensed()) return PurchaseOutcome.Activated
        val request = identity.requestCode()
        val record = recordFor(request)
        val remote = record?.order
        val latest = if (remote == null) {
            api.resolve(identity)
        } else {
            try {
                api.status(remote)
            } catch (error: PurchaseException) {
                if (error.reason != PurchaseException.Reason.AUTHORIZATION) throw error
                api.resolve(identity)
            }
        } ?: return PurchaseOutcome.NoPurchase
        save(request, record, latest)
        return finish(latest, openCheckout = false)
    }

    fun buy(): PurchaseOutcome = synchronized(operationLock) {
        if (identity.isLicensed()) return PurchaseOutcome.Activated
        val request = identity.requestCode()
        val record = recordFor(request)
        val existing = api.resolve(identity)
        if (existing != null) {
            save(request, record, existing)
            val outcome = finish(existing, openCheckout = false)
            // A pending order found by resolve still yields a checkout link rather than
            // WaitingPayment, but only while the catalog reports purchases enabled.
            if (outcome is PurchaseOutcome.WaitingPayment && existing.paymentStatus == "pending") {
                val catalog = api.catalog()
                if (!catalog.enabled) throw PurchaseException(PurchaseException.Reason.UNAVAILABLE)
                return PurchaseOutcome.Checkout(PurchasePolicy.checkout(existing.checkoutUrl))
            }
            return outcome
        }
        val catalog = api.catalog()
        if (!catalog.enabled) throw PurchaseException(PurchaseException.Reason.UNAVAILABLE)
        // The key is written before create(), so a retry after a failed call reuses it instead of
        // generating a new one.
        val pending = record ?: PurchaseRecord(request, UUID.randomUUID().toString()).also(store::write)
        val created = api.create(identity, pending.idempotencyKey)
        save(request, pending, created)
        return finish(created, openCheckout = true)
    }

    private fun recordFor(request: String): PurchaseRecord? {
        val value = store.read()
        // A record stored for a different installation code is treated as absent.
        return value?.takeIf { it.installation == request }
    }

    private fun save(request: String, record: PurchaseRecord?, order: PurchaseOrder) {
        // A malformed id, token or price rejects the response before anything is written. An
        // existing idempotency key is carried over, otherwise a fresh one is generated.
        if (!PurchasePolicy.validOrderId(order.id) ||
            !PurchasePolicy.validAccessToken(order.accessToken) ||
            !PurchasePolicy.validPrice(order)
        ) throw PurchaseException(PurchaseException.Reason.RESPONSE)
        // The checkout link is not persisted with the stored order.
        store.write(PurchaseRecord(
            installation = request,
            idempotencyKey = record?.idempotencyKey ?: UUID.randomUUID().toString(),
            order = order.copy(checkoutUrl = ""),
        ))
    }

    private fun finish(order: PurchaseOrder, openCheckout: Boolean): PurchaseOutcome {
        if (!PurchasePolicy.validPrice(order)) throw PurchaseException(PurchaseException.Reason.RESPONSE)
        return when (order.paymentStatus) {
            "pending" -> if (openCheckout) PurchaseOutcome.Checkout(
                PurchasePolicy.checkout(order.checkoutUrl),
            ) else PurchaseOutcome.WaitingPayment
            "refunded" -> PurchaseOutcome.Refunded
            "succeeded" -> if (order.licenseStatus != "issued") {
                PurchaseOutcome.IssuingLicense
            } else {
                val license = api.license(order)
                // License bytes must number 1 to 4096. Any import failure is reported as
                // ACTIVATION.
                if (license.size !in 1..4096) throw PurchaseException(PurchaseException.Reason.RESPONSE)
                try {
                    identity.importLicense(license)
                } catch (_: Exception) {
                    throw PurchaseException(PurchaseException.Reason.ACTIVATION)
                }
                PurchaseOutcome.Activated
            }
            else -> PurchaseOutcome.WaitingPayment
        }
    }

    private companion object {
        private val operationLock = Any()
    }
}
