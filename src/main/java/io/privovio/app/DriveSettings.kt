/*
 * Stores drive and connection settings in a private SharedPreferences file and exposes them as
 * typed properties. Each getter passes the stored value through a normalizer that turns missing or
 * unknown values into a default. Each constrained setter uses require to reject anything outside
 * its allowed list before it writes with apply. The companion object holds the keys, the allowed
 * lists and the normalizers, which work on raw stored values without an instance, including the
 * mapping to the protocol compatibility enum. The setters for the steering-track and
 * Bluetooth-status flags keep those two flags from both being on.
 */
package io.privovio.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import io.privovio.protocol.QdLinkV1Session

class DriveSettings(context: Context) {
    /**
     * Opened from the application context, so keeping this object does not keep an Activity alive.
     */
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("drive_settings", Context.MODE_PRIVATE)

    init {
        // The retired Atlas 2018 profile is migrated to the standard profile.
        if (prefs.getString(QDLINK_COMPATIBILITY, null) == QDLINK_COMPATIBILITY_ATLAS_2018) {
            // The getter already maps the retired value to standard, so this rewrite only brings
            // the stored value in line with what readers see.
            prefs.edit().putString(QDLINK_COMPATIBILITY, QDLINK_COMPATIBILITY_STANDARD).apply()
        }
    }

    var reconnect: Boolean
        get() = prefs.getBoolean(RECONNECT, true)
        set(value) = prefs.edit().putBoolean(RECONNECT, value).apply()

    /** Video resolution; unknown stored values fall back to HD. */
    var videoResolution: Int
        get() = normalizedVideoResolution(prefs.getInt(VIDEO_RESOLUTION, VIDEO_RESOLUTION_HD))
        set(value) {
            // An unlisted value such as 600 throws IllegalArgumentException and nothing is
            // written.
            require(value in VIDEO_RESOLUTIONS)
            prefs.edit().putInt(VIDEO_RESOLUTION, value).apply()
        }

    /** True when the selected video resolution is HD (720p). */
    val limitAaTo720p: Boolean get() = videoResolution == VIDEO_RESOLUTION_HD

    /** Scale percentage, 50–200 in steps of 10. */
    var scale: Int
        get() = normalizedScale(prefs.getInt(SCALE, 100))
        set(value) {
            // Only exact steps pass, so 85 is rejected here even though a stored 85 is read back
            // as 100.
            require(value in SCALES)
            prefs.edit().putInt(SCALE, value).apply()
        }

    var theme: String
        get() = prefs.getString(THEME, "auto")?.takeIf { it in THEMES } ?: "auto"
        set(value) {
            require(value in THEMES)
            prefs.edit().putString(THEME, value).apply()
        }

    var parkImitation: Boolean
        get() = prefs.getBoolean(PARK_IMITATION, false)
        set(value) = prefs.edit().putBoolean(PARK_IMITATION, value).apply()

    /** Swaps next/previous track on steering-wheel buttons; turning it on disables [bluetoothStatus]. */
    var reverseSteeringTracks: Boolean
        get() = prefs.getBoolean(REVERSE_STEERING_TRACKS, false)
        set(value) {
            // Both keys go through one editor and one apply, so the two flags are never saved as
            // both true, while turning this flag off leaves the other unchanged.
            val edit = prefs.edit().putBoolean(REVERSE_STEERING_TRACKS, value)
            if (value) edit.putBoolean(BLUETOOTH_STATUS, false)
            edit.apply()
        }

    /** Turning this on disables [reverseSteeringTracks]. */
    var bluetoothStatus: Boolean
        get() = prefs.getBoolean(BLUETOOTH_STATUS, false)
        set(value) {
            val edit = prefs.edit().putBoolean(BLUETOOTH_STATUS, value)
            // Same single-edit pattern as reverseSteeringTracks, with the roles swapped.
            if (value) edit.putBoolean(REVERSE_STEERING_TRACKS, false)
            edit.apply()
        }

    var qdLinkCompatibility: String
        get() = normalizedQdLinkCompatibility(prefs.getString(QDLINK_COMPATIBILITY, null))
        set(value) {
            // The retired value is not in the list, so writing it throws.
            require(value in QDLINK_COMPATIBILITIES)
            prefs.edit().putString(QDLINK_COMPATIBILITY, value).apply()
        }

    /** Selected head unit system; unknown values fall back to auto. */
    var headUnitSystem: String
        get() = normalizedHeadUnitSystem(prefs.getString(HEAD_UNIT_SYSTEM, null))
        set(value) {
            require(value in HEAD_UNIT_SYSTEMS)
            prefs.edit().putString(HEAD_UNIT_SYSTEM, value).apply()
        }

    companion object {
        const val HEAD_UNIT_SYSTEM = "head_unit_system"
        const val HEAD_UNIT_AUTO = "auto"
        const val HEAD_UNIT_QDLINK = "qdlink"
        const val HEAD_UNIT_CARBIT = "carbit"
        val HEAD_UNIT_SYSTEMS = listOf(HEAD_UNIT_AUTO, HEAD_UNIT_QDLINK, HEAD_UNIT_CARBIT)
        const val VIDEO_RESOLUTION_SD = 480
        const val VIDEO_RESOLUTION_HD = 720
        const val VIDEO_RESOLUTION_FULL_HD = 1080
        val VIDEO_RESOLUTIONS =
            listOf(VIDEO_RESOLUTION_SD, VIDEO_RESOLUTION_HD, VIDEO_RESOLUTION_FULL_HD)

        const val RECONNECT = "reconnect"
        const val VIDEO_RESOLUTION = "aa_video_resolution"
        const val SCALE = "scale"
        const val THEME = "theme"
        const val ENERGY_SAVER = "aa_energy_saver"
        const val PARK_IMITATION = "aa_park_imitation"
        const val REVERSE_STEERING_TRACKS = "reverse_steering_tracks"
        const val BLUETOOTH_STATUS = "qdlink_bluetooth_status"
        const val QDLINK_COMPATIBILITY = "qdlink_compatibility"

        const val QDLINK_COMPATIBILITY_STANDARD = "standard"

        const val QDLINK_COMPATIBILITY_CHERY = "chery_tiggo7pro_2021"

        /** Retired profile; stored values are migrated to the standard profile. */
        const val QDLINK_COMPATIBILITY_ATLAS_2018 = "geely_atlas_2018"
        const val QDLINK_COMPATIBILITY_AUTO = "auto"
        /**
         * The retired profile is left out, so the setter cannot store it.
         */
        val QDLINK_COMPATIBILITIES = listOf(
            QDLINK_COMPATIBILITY_AUTO,
            QDLINK_COMPATIBILITY_STANDARD,
            QDLINK_COMPATIBILITY_CHERY,
        )
        val THEMES = listOf("auto", "day", "night")

        // Discrete scale steps. Values previously saved between steps (85→100, 115→120)
        // are migrated in normalizedScale.
        val SCALES = (50..200 step 10).toList()

        /**
         * For example, null or "other" both give "auto".
         */
        fun normalizedHeadUnitSystem(stored: String?): String =
            stored?.takeIf { it in HEAD_UNIT_SYSTEMS } ?: HEAD_UNIT_AUTO

        /**
         * For example, a stored 600 reads as 720.
         */
        fun normalizedVideoResolution(stored: Int): Int =
            stored.takeIf { it in VIDEO_RESOLUTIONS } ?: VIDEO_RESOLUTION_HD

        // A missing value means auto; the retired Atlas profile and unknown values map to standard.
        fun normalizedQdLinkCompatibility(stored: String?): String =
            if (stored == null) QDLINK_COMPATIBILITY_AUTO
            else if (stored == QDLINK_COMPATIBILITY_ATLAS_2018) QDLINK_COMPATIBILITY_STANDARD
            else stored.takeIf { it in QDLINK_COMPATIBILITIES }
                ?: QDLINK_COMPATIBILITY_STANDARD

        /**
         * For example, a null profile on SDK 31 normalizes to auto and returns true, "standard" on
         * SDK 33 returns false, and any profile below SDK 31 returns false.
         */
        fun requiresBluetoothPermission(profile: String?, sdk: Int): Boolean {
            val normalized = normalizedQdLinkCompatibility(profile)
            return sdk >= Build.VERSION_CODES.S && (normalized == QDLINK_COMPATIBILITY_AUTO ||
                normalized == QDLINK_COMPATIBILITY_CHERY)
        }

        /**
         * Normalizing first sends the retired profile and unknown strings to the else branch,
         * which gives STANDARD.
         */
        fun protocolCompatibility(stored: String?): QdLinkV1Session.Compatibility {
            return when (normalizedQdLinkCompatibility(stored)) {
                QDLINK_COMPATIBILITY_AUTO -> QdLinkV1Session.Compatibility.AUTOMATIC
                QDLINK_COMPATIBILITY_CHERY -> QdLinkV1Session.Compatibility.CHERY_TIGGO_7_PRO_2021
                else -> QdLinkV1Session.Compatibility.STANDARD
            }
        }

        /**
         * Any value that is neither a step nor a migrated one falls back to 100, not to the
         * nearest step, so 95 gives 100 and 40 gives 100.
         */
        fun normalizedScale(stored: Int): Int = when (stored) {
            85 -> 100
            115 -> 120
            else -> if (stored in SCALES) stored else 100
        }
    }
}
