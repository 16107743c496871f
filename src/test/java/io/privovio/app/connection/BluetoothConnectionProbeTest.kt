/*
 * Runs two checks in a row through BluetoothConnectionProbe, whose profile requests never connect,
 * and then through CarBluetoothProbeController, whose backend opens without ever calling the
 * listener. Every check must still end in a timeout rather than leaving the next one waiting. The
 * probe's reason lists each profile as pending, while the controller's reason is the bare word
 * timeout.
 */
package io.privovio.app.connection

import android.Manifest
import android.bluetooth.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A profile request that is accepted but never connects, as when Bluetooth goes off mid-check. */
@RunWith(RobolectricTestRunner::class)
class BluetoothConnectionProbeTest {
    @Test(timeout = 20_000)
    fun aProxyThatNeverConnectsDoesNotKeepLaterChecksBusy() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Without a proxy set, Robolectric accepts the request and never calls the listener.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val results = LinkedBlockingQueue<String>()
        BluetoothConnectionProbe(app).use { probe ->
            repeat(2) {
                probe.check("aa:bb:cc:dd:ee:ff") { results.add(it.reason) }
                assertEquals("timeout;a2dp=pending;hfp=pending", results.poll(10, TimeUnit.SECONDS))
            }
        }
        val car = CarBluetoothProbeController(object : CarBluetoothProbeController.Backend<Any> {
            override fun hasPermission() = true
            override fun prepare(): String? = null
            override fun open(profile: Int, listener: CarBluetoothProbeController.Listener<Any>) = true
            override fun connectedAddresses(proxy: Any): List<String?> = emptyList()
            override fun release(profile: Int, proxy: Any) {}
        }, timeoutMs = 50)
        car.use {
            repeat(2) {
                car.check("aa:bb:cc:dd:ee:ff") { results.add(it.reason) }
                assertEquals("timeout", results.poll(10, TimeUnit.SECONDS))
            }
        }
    }
}
