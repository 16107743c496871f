package io.privovio.app.licensing

import android.content.Context
import android.util.AtomicFile
import io.privovio.app.R
import io.privovio.app.i18n.L
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * This installation's EC key pair, made on first use and kept in the no-backup directory so that
 * a backup restored elsewhere starts a new installation; request codes, challenge signatures and
 * licences are all tied to its public key.
 */
class InstallationIdentity(context: Context) : PurchaseIdentity {
    private val keyFile = AtomicFile(File(context.noBackupFilesDir, "installation-key-v1.txt"))
    private val licenseFile = AtomicFile(File(context.noBackupFilesDir, "license-v1.txt"))
    private var keys: KeyPair? = null

    override fun requestCode(): String = LicenseFormat.request(keys().public)

    override fun isLicensed(): Boolean = ISSUER_DER != null && runCatching {
        LicenseFormat.verify(licenseFile.readFully(), ISSUER_DER, keys().public)
    }.isSuccess

    override fun signChallenge(challenge: PurchaseChallenge): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keys().private)
            update(challenge.bytes())
            sign()
        }

    override fun importLicense(bytes: ByteArray) {
        val issuer = ISSUER_DER ?: throw IllegalStateException(L.text(R.string.activation_key_unavailable))
        LicenseFormat.verify(bytes, issuer, keys().public)
        write(licenseFile, bytes)
    }

    @Synchronized
    private fun keys(): KeyPair = keys ?: try {
        val (privateDer, publicDer) = keyFile.readFully().toString(Charsets.US_ASCII).split('\n')
            .map { Base64.getDecoder().decode(it) }
        val factory = KeyFactory.getInstance("EC")
        KeyPair(
            factory.generatePublic(X509EncodedKeySpec(publicDer)),
            factory.generatePrivate(PKCS8EncodedKeySpec(privateDer)),
        )
    } catch (_: FileNotFoundException) {
        KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }.also {
            val encoder = Base64.getEncoder()
            write(
                keyFile,
                (encoder.encodeToString(it.private.encoded) + "\n" + encoder.encodeToString(it.public.encoded))
                    .toByteArray(Charsets.US_ASCII),
            )
        }
    } catch (e: Exception) {
        // A key file that no longer reads can't be replaced: licences issued for it would be lost.
        throw IllegalStateException(L.text(R.string.installation_key_missing), e)
    }.also { keys = it }

    private fun write(file: AtomicFile, bytes: ByteArray) {
        val out = file.startWrite()
        try {
            out.write(bytes)
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
    }

    private companion object {
        /**
         * The vendor's licence-issuer public key (X.509 DER) is not part of this project, so every
         * import is refused and no licence counts as valid.
         */
        private val ISSUER_DER: ByteArray? = null
    }
}
