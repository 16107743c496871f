/*
 * Talks to the licensing server: checks the catalog, finds or creates an order, polls its status
 * and downloads the license bytes. Resolve and create first run proof, which asks the server for a
 * challenge tied to the identity's request code and action, validates it, signs it and returns the
 * body to post. Every call ends in request, which opens a fresh connection, bounds the response
 * size, maps failures to PurchaseException reasons and always disconnects. Order calls send the
 * order's access token as a bearer header, and the class keeps no state between calls.
 */
package io.privovio.app.licensing

import io.privovio.app.licensing.PurchaseException.Reason
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

import org.json.JSONObject

/** Small fixed HTTPS client for the licensing server; redirects are not followed. */
class PurchaseClient : PurchaseApi {
    /**
     * Any mismatch in product, amount or currency throws RESPONSE. Purchasing stays off unless the
     * server sends purchasing_enabled, and prodamus_available counts only when it is a JSON true.
     */
    override fun catalog(): PurchaseCatalog {
        val value = json("/api/licensing/catalog")
        if (value.optString("product") != "privovio" || value.optInt("amount_minor") != 59900 ||
            value.optString("currency") != "RUB") throw PurchaseException(Reason.RESPONSE)
        return PurchaseCatalog(value.optBoolean("purchasing_enabled", false), value.opt("prodamus_available") == true)
    }

    override fun resolve(identity: PurchaseIdentity): PurchaseOrder? {
        val body = proof(identity, "resolve")
        val value = json("/api/licensing/resolve", body)
        // A reply with found set to false yields null, and a found reply must carry the order
        // fields that order reads with getters.
        return if (value.getBoolean("found")) order(value) else null
    }

    override fun create(identity: PurchaseIdentity, idempotencyKey: String): PurchaseOrder =
        order(json("/api/orders", proof(identity, "create_order").put("idempotency_key", idempotencyKey)))

    override fun status(order: PurchaseOrder): PurchaseOrder {
        // Because the id goes into the URL path, an invalid id fails require with
        // IllegalArgumentException before any connection is opened.
        require(PurchasePolicy.validOrderId(order.id))
        val value = json("/api/orders/${order.id}", bearer = order.accessToken)
        // The reply must name the same order. Only status, amount and currency are taken from it;
        // id, token and checkout URL stay from the given order.
        if (value.getString("order_id") != order.id) throw PurchaseException(Reason.RESPONSE)
        return order.copy(paymentStatus = value.optString("payment_status", "pending"),
            licenseStatus = value.optString("license_status", "pending"),
            amountMinor = value.getInt("amount_minor"), currency = value.getString("currency"))
    }

    override fun license(order: PurchaseOrder): ByteArray {
        require(PurchasePolicy.validOrderId(order.id))
        // The license comes back as raw bytes of at most 4096. request sends Accept text/plain
        // because the path ends in /license.
        return request("/api/orders/${order.id}/license", body = null, bearer = order.accessToken,
            maxBytes = 4096)
    }

    private fun proof(identity: PurchaseIdentity, action: String): JSONObject {
        val requestCode = identity.requestCode()
        val challenge = json("/api/licensing/challenges", JSONObject()
            .put("request_code", requestCode).put("action", action))
        val messageText = challenge.getString("message_base64")
        // The encoded length is capped before decoding, and malformed Base64 becomes RESPONSE
        // rather than an IllegalArgumentException.
        if (messageText.length > 5_500) throw PurchaseException(Reason.RESPONSE)
        val message = try { Base64.getDecoder().decode(messageText) } catch (_: Exception) {
            throw PurchaseException(Reason.RESPONSE)
        }
        val challengeId = challenge.getString("challenge_id")
        // What gets signed is the value PurchaseChallenge.validate returns for this action,
        // request code, challenge id and expiry, not the raw decoded message.
        val verified = PurchaseChallenge.validate(message, action, requestCode, challengeId, challenge.getLong("expires_at"))
        return JSONObject().put("request_code", requestCode).put("challenge_id", challengeId)
            .put("signature_base64", Base64.getEncoder().encodeToString(identity.signChallenge(verified)))
    }

    private fun order(value: JSONObject) = PurchaseOrder(
        id = value.getString("order_id"), accessToken = value.getString("access_token"),
        checkoutUrl = value.optString("checkout_url", ""),
        paymentStatus = value.optString("payment_status", "pending"),
        licenseStatus = value.optString("license_status", "pending"),
        amountMinor = value.getInt("amount_minor"), currency = value.getString("currency"))

    private fun json(path: String, body: JSONObject? = null, bearer: String? = null): JSONObject {
        // JSON replies may be up to 32768 bytes, and text that does not parse as a JSON object
        // becomes RESPONSE.
        val data = request(path, body, bearer, 32768)
        return try { JSONObject(data.toString(Charsets.UTF_8)) } catch (_: Exception) {
            throw PurchaseException(Reason.RESPONSE)
        }
    }

    private fun request(path: String, body: JSONObject?, bearer: String?, maxBytes: Int): ByteArray {
        val connection = URL(System.getProperty(BASE_URL, "https://licensing.example") + path)
            .openConnection() as HttpURLConnection
        try {
            // Timeouts are in milliseconds, and a stalled connect or read surfaces as an
            // IOException that becomes NETWORK.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 6000
            connection.readTimeout = 8000
            connection.useCaches = false
            connection.setRequestProperty("Accept", if (path.endsWith("/license")) "text/plain" else "application/json")
            bearer?.let {
                // A malformed token is rejected before it reaches a header and before anything is
                // sent.
                if (!PurchasePolicy.validAccessToken(it)) throw PurchaseException(Reason.RESPONSE)
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            if (body != null) {
                val data = body.toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(data.size); connection.outputStream.use { it.write(data) }
            }
            val status = connection.responseCode
            // 401, 403 and 404 mean AUTHORIZATION only on bearer calls. On anonymous calls they,
            // like 429 and 503, mean UNAVAILABLE, and any other non-2xx code is RESPONSE.
            if (status !in 200..299) throw PurchaseException(when (status) {
                401 -> if (bearer != null) Reason.AUTHORIZATION else Reason.UNAVAILABLE
                403, 404 -> if (bearer != null) Reason.AUTHORIZATION else Reason.UNAVAILABLE
                429, 503 -> Reason.UNAVAILABLE
                else -> Reason.RESPONSE
            })
            // One extra byte is read so that oversized responses can be detected.
            val data = connection.inputStream.use { it.readBounded(maxBytes + 1) }
            // An empty body is rejected. With maxBytes 4096, a 4096-byte license passes, while a
            // read that returns 4097 bytes fails.
            if (data.isEmpty() || data.size > maxBytes) throw PurchaseException(Reason.RESPONSE)
            return data
        } catch (exception: PurchaseException) {
            throw exception
        } catch (_: IOException) {
            throw PurchaseException(Reason.NETWORK)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * System property that points runs and tests at the licensing stand-in on this machine;
         * the app never sets it, so it talks to the fixed URL.
         */
        const val BASE_URL = "io.privovio.licensing.url"
    }
}
