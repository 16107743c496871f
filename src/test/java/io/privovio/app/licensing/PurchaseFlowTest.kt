/*
 * Runs PurchaseFlow against LicensingServerStandIn. The server is started before each test, and
 * its address is placed in the system property named by PurchaseClient.BASE_URL; the property is
 * cleared afterwards. flow builds a new PurchaseFlow on each call, so anything carried between
 * calls lives in PurchaseFileStore and InstallationIdentity.
 */
package io.privovio.app.licensing

import io.privovio.app.R
import io.privovio.app.i18n.L
import io.privovio.stubs.LicensingServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = LicensingServerStandIn(0)

    @Before
    fun start() {
        System.setProperty(PurchaseClient.BASE_URL, server.start())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(PurchaseClient.BASE_URL)
    }

    private fun flow() = PurchaseFlow(PurchaseFileStore(app), PurchaseClient(), InstallationIdentity(app))

    @Test(timeout = 60_000)
    fun nothingIsFoundUntilBuyOpensTheCheckoutThenPaymentIsAwaited() {
        // With no order stored, the first check finds nothing; only buy creates the order that
        // later checks see.
        assertEquals(PurchaseOutcome.NoPurchase, flow().check())
        val checkout = flow().buy() as PurchaseOutcome.Checkout
        assertTrue(checkout.url, checkout.url.startsWith("https://vendor.example/buy.html#handoff="))
        // A new identity reads the same installation key, so the stored order is still its own.
        assertEquals(PurchaseOutcome.WaitingPayment, flow().check())
    }

    @Test
    fun importIsRefusedWithoutTheIssuerKey() {
        val identity = InstallationIdentity(app)
        val error = assertThrows(IllegalStateException::class.java) {
            // The import is refused because the issuer key is missing, not because of its content,
            // and the identity stays unlicensed.
            identity.importLicense("QDLICENSE1\n".toByteArray())
        }
        assertEquals(L.text(R.string.activation_key_unavailable), error.message)
        assertFalse(identity.isLicensed())
    }
}
