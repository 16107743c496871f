/*
 * Checks LicenseFormat.verify using fresh secp256r1 key pairs for the issuer and the device.
 * license builds a US-ASCII body of newline-ended fields that includes the installation key's
 * fingerprint, signs it with SHA256withECDSA and appends the Base64 signature as the last line.
 * verify returns the id when signer and installation both match; otherwise it throws
 * IllegalArgumentException whose message is the localized refusal.
 */
package io.privovio.app.licensing

import io.privovio.app.R
import io.privovio.app.i18n.L
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LicenseFormatTest {
    private val issuer = keyPair()
    private val device = keyPair()

    @Test
    fun acceptsALicenceSignedByTheIssuerForThisInstallation() {
        assertEquals(ID, LicenseFormat.verify(license(issuer, device.public), issuer.public.encoded, device.public))
    }

    @Test
    fun rejectsAnotherInstallationsLicenceAndABadSignature() {
        fun refusal(file: ByteArray) = assertThrows(IllegalArgumentException::class.java) {
            LicenseFormat.verify(file, issuer.public.encoded, device.public)
        }.message
        assertEquals(
            L.text(R.string.license_wrong_installation),
            refusal(license(issuer, keyPair().public)),
        )
        assertEquals(
            L.text(R.string.license_signature_unverified),
            refusal(license(keyPair(), device.public)),
        )
    }

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        generateKeyPair()
    }

    private fun license(signer: KeyPair, installation: PublicKey): ByteArray {
        val body = "QDLICENSE1\nprivovio\n$ID\n${LicenseFormat.fingerprint(installation)}\n1767225600\nFULL\n"
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signer.private)
            update(body.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return (body + Base64.getEncoder().encodeToString(signature) + "\n").toByteArray(Charsets.US_ASCII)
    }

    private companion object {
        const val ID = "3f0c1f9e-7a52-4c3b-9d1e-2b6a8f4e5d10"
    }
}
