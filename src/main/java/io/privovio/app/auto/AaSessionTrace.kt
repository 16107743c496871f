/*
 * Keeps a bounded, thread-safe diagnostic trace of an AA session. packet() and the control methods
 * either append timestamped text events or fold media and ack traffic into per-key totals.
 * summary() and snapshot() render those counters and the ping ages as text. All public methods
 * synchronize on the instance, and every timestamp comes from elapsed(), which never decreases.
 */
package io.privovio.app.auto

/**
 * nowMs is a millisecond clock; the default derives it from System.nanoTime, so wall-clock changes
 * do not affect ages.
 */
internal class AaSessionTrace(private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private val beganAt = nowMs()
    private val events = ArrayDeque<String>()
    // Insertion-ordered, so snapshot lists bulk streams in the order they were first seen.
    private val bulk = linkedMapOf<BulkKey, Bulk>()
    private var dropped = 0L
    private var pingRequestsRx = 0L
    private var pingResponsesTx = 0L
    // -1 means no ping has been seen yet; summary then reports an age of -1 instead of
    // subtracting.
    private var lastPingRequestMs = -1L
    private var lastPingResponseMs = -1L
    private var lastElapsed = 0L

    @Synchronized fun packet(direction: String, channel: Int, type: Int, size: Int) {
        // Any out-of-range argument throws IllegalArgumentException before anything is recorded or
        // counted.
        require(direction == "RX" || direction == "TX"); require(channel in 0..255); require(type in 0..65535); require(size >= 0)
        // Read once and reused, so the ping timestamps, bulk times and event text all agree for
        // this packet.
        val now = elapsed()
        if (channel == 0 && direction == "RX" && type == 0x000b) { pingRequestsRx++; lastPingRequestMs = now }
        if (channel == 0 && direction == "TX" && type == 0x000c) { pingResponsesTx++; lastPingResponseMs = now }
        // Traffic on channels 2, 5 and 7 with type 0, 1 or 0x8004 is only totalled, never logged.
        // Everything else, ping packets included, becomes an event, so type 11 prints as type=0xb.
        if (channel in listOf(2, 5, 7) && (type in 0..1 || type == 0x8004)) {
            val key = BulkKey(direction, channel, if (type == 0x8004) "ack" else "media")
            val current = bulk.getOrPut(key) { Bulk(firstMs = now) }
            current.packets++; current.bytes += size; current.lastMs = now
        } else event("$direction channel=$channel type=0x${type.toString(16)} bytes=$size", now)
    }

    @Synchronized fun control(name: String, value: Long) {
        require(name in CONTROL_EVENTS); event("$name=$value")
    }

    @Synchronized fun mediaControl(name: String, channel: Int, value: Long) {
        require(channel in listOf(2, 5, 7)); require(name in MEDIA_CONTROL_EVENTS)
        event("media channel=$channel $name=$value")
    }

    @Synchronized fun summary(): String = summary(elapsed())
    @Synchronized fun snapshot(): String {
        val now = elapsed()
        val header = listOf("AA trace: ${summary(now)}") + events
        val details = bulk.map { (key, value) ->
            "bulk ${key.direction} channel=${key.channel} kind=${key.kind} packets=${value.packets} bytes=${value.bytes} firstMs=${value.firstMs} lastMs=${value.lastMs} ageMs=${now - value.lastMs}"
        }
        return (header + details).joinToString("\n")
    }

    private fun event(text: String, at: Long = elapsed()) {
        // Once more than 48 events exist, the oldest is removed and counted in dropped, so
        // controlEvents never exceeds 48.
        events += "t+${at}ms $text"; if (events.size > MAX_EVENTS) { events.removeFirst(); dropped++ }
    }
    // Clamps to the previous result, so a clock reading that steps back repeats the last value
    // instead of producing a negative age.
    private fun elapsed() = (nowMs() - beganAt).coerceAtLeast(lastElapsed).also { lastElapsed = it }
    private fun summary(at: Long) = "traceElapsedMs=$at; controlEvents=${events.size}; controlDropped=$dropped; pingRequestsRx=$pingRequestsRx; pingResponsesTx=$pingResponsesTx; lastPingRequestAgeMs=${if (lastPingRequestMs < 0) -1 else at - lastPingRequestMs}; lastPingResponseAgeMs=${if (lastPingResponseMs < 0) -1 else at - lastPingResponseMs}"
    private data class Bulk(var packets: Long = 0, var bytes: Long = 0, var firstMs: Long = -1, var lastMs: Long = -1)
    private data class BulkKey(val direction: String, val channel: Int, val kind: String)
    private companion object {
        const val MAX_EVENTS = 48
        val CONTROL_EVENTS = setOf("sensor", "sensorPeriod", "byeByeReason", "closedChannel")
        val MEDIA_CONTROL_EVENTS = setOf("codec", "session", "configuration", "stopSession", "focusMode", "focusReason", "focusNotification")
    }
}
