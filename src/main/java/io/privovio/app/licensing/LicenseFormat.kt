/*
 * Derives the device's license request code and fingerprint from its public key, and checks
 * license files against that key. verify runs the cheap format checks first, then an ECDSA check
 * of the issuer signature, and the device binding last. It throws IllegalArgumentException with a
 * localized message at the first failure.
 */
package io.privovio.app.licensing

import io.privovio.app.R
import io.privovio.app.i18n.L
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

object LicenseFormat {
    const val MAX_BYTES = 4096

    fun fingerprint(publicKey: PublicKey): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * PurchaseChallenge.validate decodes this code back and hashes it, which gives the same value
     * as fingerprint for the same key.
     */
    fun request(publicKey: PublicKey): String =
        "QD1-" + Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey.encoded)

    /** Validates a license end to end and returns the verified license id. */
    fun verify(file: ByteArray, issuerDer: ByteArray, deviceKey: PublicKey): String {
        if (file.size !in 1..MAX_BYTES) throw IllegalArgumentException(L.text(R.string.license_size_invalid))
        // Only printable ASCII plus LF and CR are allowed.
        if (file.any { it.toInt() !in 10..126 || it < 32 && it.toInt() !in listOf(10, 13) }) {
            throw IllegalArgumentException(L.text(R.string.license_format_invalid))
        }
        // Only one trailing newline is dropped, so a file ending in two newlines gives an eighth,
        // empty line and is rejected.
        val lines = file.toString(Charsets.US_ASCII)
            .replace("\r\n", "\n")
            .removeSuffix("\n")
            .split('\n')
        if (
            lines.size != 7 ||
            lines[0] != "QDLICENSE1" ||
            lines[1] != "privovio" ||
            lines[5] != "FULL"
        ) throw IllegalArgumentException(L.text(R.string.license_wrong_app))
        // The round trip rejects ids that are not in lowercase canonical form.
        if (UUID.fromString(lines[2]).toString() != lines[2]) {
            throw IllegalArgumentException(L.text(R.string.license_id_invalid))
        }
        if (!lines[3].matches(Regex("[0-9a-f]{64}")) ||
            !lines[4].matches(Regex("[1-9][0-9]{0,11}"))
        ) throw IllegalArgumentException(L.text(R.string.license_data_damaged))
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(issuerDer))
        val signature = Base64.getDecoder().decode(lines[6])
        if (signature.size !in 64..80) {
            throw IllegalArgumentException(L.text(R.string.license_signature_invalid))
        }
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        // The signed bytes are the first six lines, each ending in LF, so CRLF files verify the
        // same as LF files.
        verifier.update((lines.take(6).joinToString("\n") + "\n").toByteArray(Charsets.US_ASCII))
        if (!verifier.verify(signature)) {
            throw IllegalArgumentException(L.text(R.string.license_signature_unverified))
        }
        // This runs only after the signature passes, so the fingerprint line compared here is
        // issuer-signed.
        if (!MessageDigest.isEqual(lines[3].toByteArray(), fingerprint(deviceKey).toByteArray())) {
            throw IllegalArgumentException(L.text(R.string.license_wrong_installation))
        }
        return lines[2]
    }
}
