/*
 * Local identity that keys purchase records, signs challenges and accepts license bytes.
 */
package io.privovio.app.licensing

interface PurchaseIdentity {
    fun requestCode(): String
    fun isLicensed(): Boolean
    fun signChallenge(challenge: PurchaseChallenge): ByteArray
    fun importLicense(bytes: ByteArray)
}
