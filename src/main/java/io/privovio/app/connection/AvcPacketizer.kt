/*
 * Turns encoded AVC pictures into packets to send, with the stored configuration set by configure.
 * If separateConfiguration is set, the configuration is sent once as its own packet after each
 * configure or requestConfiguration call. Otherwise it is put in front of every key-frame picture.
 */
package io.privovio.app.connection

class AvcPacketizer(private val separateConfiguration: Boolean) {
    private var configuration = ByteArray(0)
    private var configurationPending = true

    fun configure(annexB: ByteArray) {
        if (annexB.size > 256 * 1024) throw IllegalArgumentException("AVC configuration too large")
        configuration = annexB.copyOf()
        configurationPending = true
    }

    fun requestConfiguration() {
        configurationPending = true
    }

    fun packetize(picture: ByteArray, keyFrame: Boolean): List<ByteArray> {
        if (picture.isEmpty() || picture.size > 4L * 1024 * 1024) {
            throw IllegalArgumentException("AVC picture too large or empty")
        }
        if (separateConfiguration) {
            // In separate mode keyFrame is ignored. The configuration goes out with whichever
            // picture comes first while pending, and then the flag clears.
            if (!configurationPending) return listOf(picture)
            if (configuration.isEmpty()) {
                throw IllegalStateException("V1 AVC picture arrived before SPS/PPS configuration")
            }
            configurationPending = false
            return listOf(configuration, picture)
        }

        // Combined mode never reads or clears configurationPending, so each key frame carries the
        // configuration again.
        val accessUnit = if (keyFrame && configuration.isNotEmpty()) {
            configuration + picture
        } else {
            picture
        }
        if (accessUnit.size > 4L * 1024 * 1024) {
            throw IllegalArgumentException("AVC access unit too large")
        }
        return listOf(accessUnit)
    }
}
