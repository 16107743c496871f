/*
 * Checks server data against fixed expectations: order ids, access tokens, the single allowed
 * price, and checkout or activation links. Those links must use https on the expected host, with
 * no user info and the default port.
 */
package io.privovio.app.licensing

import java.net.URI

internal object PurchasePolicy {
    const val ORIGIN = "https://vendor.example"
    const val PRICE_MINOR = 59_900
    const val CURRENCY = "RUB"

    fun validOrderId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,100}"))

    /**
     * Tokens hold 16 to 1024 printable ASCII characters, excluding spaces and control codes.
     */
    fun validAccessToken(value: String): Boolean =
        value.length in 16..1024 && value.all { it.code in 0x21..0x7e }

    fun validPrice(order: PurchaseOrder): Boolean =
        order.amountMinor == PRICE_MINOR && order.currency == CURRENCY

    fun checkout(value: String, preferProdamus: Boolean = false): String {
        val uri = runCatching { URI(value) }.getOrNull()
            ?: throw PurchaseException(PurchaseException.Reason.RESPONSE)
        // The path must be exactly /buy.html, with no query and a handoff fragment of 16 to 512
        // letters, digits, underscores or hyphens. The optional variant adds back only the
        // method=prodamus query.
        if (!sameOrigin(uri) ||
            uri.rawPath != "/buy.html" ||
            uri.rawQuery != null ||
            uri.rawFragment?.matches(Regex("handoff=[A-Za-z0-9_-]{16,512}")) != true
        ) throw PurchaseException(PurchaseException.Reason.RESPONSE)
        return if (!preferProdamus) uri.toASCIIString() else URI(
            uri.scheme,
            uri.rawAuthority,
            uri.rawPath,
            "method=prodamus",
            uri.rawFragment,
        ).toASCIIString()
    }

    fun isActivationLink(value: String?): Boolean = runCatching {
        val uri = URI(value ?: return false)
        sameOrigin(uri) &&
            uri.rawPath == "/activate" &&
            uri.rawFragment == null
    }.getOrDefault(false)

    private fun sameOrigin(uri: URI): Boolean =
        uri.scheme == "https" &&
            uri.host == "vendor.example" &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443)
}
