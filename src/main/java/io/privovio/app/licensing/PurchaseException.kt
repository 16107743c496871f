/*
 * Signals licensing failures through a single Reason value with no message.
 */
package io.privovio.app.licensing

class PurchaseException(val reason: Reason) : Exception() {
    enum class Reason { NETWORK, UNAVAILABLE, AUTHORIZATION, RESPONSE, ACTIVATION, STORAGE, CLOCK }
}
