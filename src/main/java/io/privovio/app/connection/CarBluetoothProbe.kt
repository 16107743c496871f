/*
 * Adapts the Android Bluetooth stack to CarBluetoothProbeController's Backend. prepare looks up
 * and stores the adapter, open asks it for a profile proxy whose service callbacks go to the
 * controller's listener, connectedAddresses reads the proxy's connected devices, and release
 * closes the proxy. check and close pass straight through to the controller, which decides the
 * order of calls and the threading.
 */
package io.privovio.app.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

class CarBluetoothProbe(context: Context) : AutoCloseable {
    private val application = context.applicationContext
    private val controller = CarBluetoothProbeController(object : CarBluetoothProbeController.Backend<BluetoothProfile> {
        @Volatile private var adapter: BluetoothAdapter? = null

        override fun hasPermission(): Boolean = BluetoothConnectionProbe.hasPermission(application)

        override fun prepare(): String? {
            // The adapter is stored because open and release use it; open asserts it is non-null,
            // so prepare must have succeeded first.
            adapter = application.getSystemService(BluetoothManager::class.java)?.adapter
            return when {
                adapter == null -> "adapter_unavailable"
                // null means the adapter is present and enabled; any string is a stop reason.
                adapter?.isEnabled == true -> null
                else -> "bluetooth_off"
            }
        }

        override fun open(
            profile: Int,
            listener: CarBluetoothProbeController.Listener<BluetoothProfile>
        ): Boolean = checkNotNull(adapter).getProfileProxy(application, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) =
                listener.connected(profile, proxy)

            override fun onServiceDisconnected(profile: Int) = listener.disconnected()
        }, profile)

        override fun connectedAddresses(proxy: BluetoothProfile): List<String?> =
            proxy.connectedDevices
                .filter { proxy.getConnectionState(it) == BluetoothProfile.STATE_CONNECTED }
                .map { it.address }

        override fun release(profile: Int, proxy: BluetoothProfile) {
            adapter?.closeProfileProxy(profile, proxy)
        }
    })

    fun check(address: String, callback: (CarBluetoothProbePolicy.Decision) -> Unit): Unit =
        controller.check(address, callback)

    override fun close() = controller.close()
}
