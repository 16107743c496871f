/*
 * Accepts a server challenge only when its JSON bytes match one fixed layout. It must also agree
 * with the caller's action, challenge id and expiry, and with the fingerprint of the key inside
 * the request code. Any failure becomes a PurchaseException: CLOCK for an expiry outside the
 * allowed window, RESPONSE for everything else.
 */
package io.privovio.app.licensing

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Bytes are copied on construction and on every read, so no caller can change the stored message.
 */
class PurchaseChallenge private constructor(private val message: ByteArray) {
    fun bytes(): ByteArray = message.copyOf()

    companion object {
        // Keys must appear in this order with no whitespace, so reformatted JSON fails to match.
        private val shape = Regex(
            "\\{\"action\":\"(create_order|resolve)\",\"challenge_id\":\"([0-9a-f-]{36})\"," +
                "\"environment\":\"(production|test)\",\"expires_at\":([1-9][0-9]{0,11})," +
                "\"fingerprint\":\"([0-9a-f]{64})\",\"nonce\":\"([A-Za-z0-9_-]{43})\"," +
                "\"origin\":\"https://shop\\.example\",\"product\":\"qddrive\"," +
                "\"protocol\":\"PrivoVio licensing v1\"\\}",
        )

        fun validate(
            bytes: ByteArray,
            action: String,
            requestCode: String,
            challengeId: String,
            expiresAt: Long,
            nowSeconds: Long = System.currentTimeMillis() / 1000,
        ): PurchaseChallenge = try {
            require(bytes.size in 1..4096)
            val match = checkNotNull(shape.matchEntire(bytes.toString(Charsets.UTF_8)))
            val v = match.groupValues
            require(v[1] == action && action in listOf("create_order", "resolve"))
            require(v[2] == challengeId && UUID.fromString(challengeId).toString() == challengeId)
            require(v[4].toLong() == expiresAt)
            // Example: with now at 1000, any expiresAt from 880 to 1600 passes.
            if (expiresAt > nowSeconds + 600 || nowSeconds - 120 > expiresAt) {
                throw PurchaseException(PurchaseException.Reason.CLOCK)
            }
            require(requestCode.startsWith("QD1-") && requestCode.length in 100..256)
            val der = Base64.getUrlDecoder().decode(requestCode.removePrefix("QD1-"))
            val fp = MessageDigest.getInstance("SHA-256").digest(der)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            require(
                MessageDigest.isEqual(
                    v[5].toByteArray(Charsets.US_ASCII),
                    fp.toByteArray(Charsets.US_ASCII),
                ),
            )
            PurchaseChallenge(bytes.copyOf())
        } catch (error: PurchaseException) {
            throw error
        } catch (_: Exception) {
            throw PurchaseException(PurchaseException.Reason.RESPONSE)
        }
    }
}
