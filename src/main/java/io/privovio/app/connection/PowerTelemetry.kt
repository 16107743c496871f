/*
 * Samples battery, power, thermal and location state from Android system services into one
 * semicolon-separated text line. The most recent line is kept in a shared volatile field, so
 * report() can return it without sampling again. sample() wraps each system query in runCatching,
 * so any failure becomes null, then hands all values to describe(), which prints "unavailable" for
 * each null. Until sample() has run once, report() returns the placeholder text.
 */
package io.privovio.app.connection

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

object PowerTelemetry {
    /**
     * Volatile so that a line written by sample() on one thread is visible to report() on another.
     */
    @Volatile
    private var latest: String = "POWER_CONTEXT not sampled"

    fun sample(context: Context): String {
        val batteryIntent = runCatching {
            // Registering a null receiver for the sticky battery broadcast returns its last intent
            // without subscribing; if this fails, every extra read from it below becomes null.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = batteryIntent.sampleExtra(BatteryManager.EXTRA_LEVEL)
        val scale = batteryIntent.sampleExtra(BatteryManager.EXTRA_SCALE)
        val currentNowUa = runCatching {
            context.getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        }.getOrNull()?.takeIf { it != Int.MIN_VALUE }
        val powerManager = context.getSystemService(PowerManager::class.java)
        // Level is scaled to a percentage with Long math; for example, level 45 and scale 50 give
        // 4500 / 50 = 90. A negative level, a missing or nonpositive scale, or a result outside
        // 0..100 gives null.
        val batteryPercent = if (level != null && level >= 0 && scale != null && scale > 0) {
            (level * 100L / scale).toInt().takeIf { it in 0..100 }
        } else {
            null
        }
        latest = describe(
            elapsedMs = SystemClock.elapsedRealtime(),
            percent = batteryPercent,
            temperatureDeciC = batteryIntent.sampleExtra(BatteryManager.EXTRA_TEMPERATURE),
            voltageMv = batteryIntent.sampleExtra(BatteryManager.EXTRA_VOLTAGE),
            plugged = batteryIntent.sampleExtra(BatteryManager.EXTRA_PLUGGED),
            chargingStatus = batteryIntent.sampleExtra(BatteryManager.EXTRA_STATUS),
            netBatteryCurrentUa = currentNowUa,
            thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Thermal status is read only from API 29 on; older devices report it as
                // unavailable.
                runCatching { powerManager.currentThermalStatus }.getOrNull()
            } else {
                null
            },
            powerSave = runCatching { powerManager.isPowerSaveMode }.getOrNull(),
            batteryUnrestricted = runCatching {
                powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }.getOrNull(),
            locationEnabled = runCatching {
                context.getSystemService(LocationManager::class.java).isLocationEnabled
            }.getOrNull(),
            aaBatteryUnrestricted = runCatching {
                // Asks the same battery-optimization question for the AA_PACKAGE package instead
                // of this app.
                powerManager.isIgnoringBatteryOptimizations(AA_PACKAGE)
            }.getOrNull(),
            deviceIdle = runCatching { powerManager.isDeviceIdleMode }.getOrNull(),
            lowPowerStandby = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Low-power standby is read only from API 33 on.
                runCatching { powerManager.isLowPowerStandbyEnabled }.getOrNull()
            } else {
                null
            },
        )
        return latest
    }

    fun report(): String = latest

    /**
     * Builds the text line from explicit values, so it can be called without a Context; the last
     * three parameters default to null and then print as unavailable.
     */
    internal fun describe(
        elapsedMs: Long,
        percent: Int?,
        temperatureDeciC: Int?,
        voltageMv: Int?,
        plugged: Int?,
        chargingStatus: Int?,
        netBatteryCurrentUa: Int?,
        thermalStatus: Int?,
        powerSave: Boolean?,
        batteryUnrestricted: Boolean?,
        locationEnabled: Boolean?,
        aaBatteryUnrestricted: Boolean? = null,
        deviceIdle: Boolean? = null,
        lowPowerStandby: Boolean? = null,
    ): String =
        "POWER_CONTEXT elapsed=$elapsedMs" +
            "; batteryPct=${percent ?: "unavailable"}" +
            "; batteryTempDeciC=${temperatureDeciC ?: "unavailable"}" +
            "; batteryVoltageMv=${voltageMv ?: "unavailable"}" +
            "; plugged=${plugged ?: "unavailable"}" +
            "; chargingStatus=${chargingStatus ?: "unavailable"}" +
            "; netBatteryCurrentUa=${netBatteryCurrentUa ?: "unavailable"}" +
            "; thermalStatus=${thermalStatus ?: "unavailable"}" +
            "; powerSave=${powerSave ?: "unavailable"}" +
            "; batteryUnrestricted=${batteryUnrestricted ?: "unavailable"}" +
            "; locationEnabled=${locationEnabled ?: "unavailable"}" +
            "; aaBatteryUnrestricted=${aaBatteryUnrestricted ?: "unavailable"}" +
            "; deviceIdle=${deviceIdle ?: "unavailable"}" +
            "; lowPowerStandby=${lowPowerStandby ?: "unavailable"}"

    /**
     * Returns null when the intent is null or lacks the extra, so a missing value is never
     * reported as 0.
     */
    private fun Intent?.sampleExtra(name: String): Int? =
        this?.takeIf { it.hasExtra(name) }?.getIntExtra(name, 0)

    private const val AA_PACKAGE = "com.google.android.projection.gearhead"
}
