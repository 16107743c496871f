/*
 * Plays interface sound packets from the peer and captures microphone audio for it on channel 7,
 * both as 16 kHz mono 16-bit PCM. systemSound queues packets and starts one playback thread, which
 * drains the queue into an AudioTrack until close. microphoneRequest opens an AudioRecord, answers
 * with a status message and starts a reader thread that sends timestamped chunks while ackMic
 * returns credit. The recorder field marks the current capture: stopMic or a new request replaces
 * it, and the old reader thread then exits and releases its AudioRecord.
 */
package io.privovio.app.auto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import io.privovio.app.AppState
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Звук интерфейса AA и микрофон AA (канал 7).
 */
class AaAudio(
    private val context: Context,
    private val send: (channel: Int, type: Int, payload: ByteArray) -> Unit,
    private val failure: (Exception) -> Unit,
) : AutoCloseable {
    /**
     * Set once by close; both worker threads poll it to exit.
     */
    private val closed = AtomicBoolean()
    /**
     * Holds at most 32 packets; a full queue makes systemSound throw instead of blocking.
     */
    private val sounds = ArrayBlockingQueue<ByteArray>(32)
    private val audioStarted = AtomicBoolean()
    /**
     * Packets sent but not yet acknowledged through ackMic.
     */
    private val pendingMic = AtomicInteger()

    /**
     * Cap on unacknowledged packets, set per request within 1..16.
     */
    @Volatile private var micWindow = 2
    @Volatile private var recorder: AudioRecord? = null

    /**
     * Echoed as field 2 of every microphone response.
     */
    @Volatile
    var micSession = 0

    @Volatile private var micPackets = 0L

    @Throws(IOException::class)
    fun systemSound(payload: ByteArray) {
        if (closed.get()) return
        // The 65536-byte limit is 32768 samples, about 2 s at 16 kHz.
        if (payload.size > 65536) throw IOException("Слишком большой PCM-пакет AA")
        if (!sounds.offer(payload)) throw IOException("Очередь звука AA переполнена")
        // compareAndSet starts the playback thread at most once per instance.
        if (audioStarted.compareAndSet(false, true)) Thread(::playSounds, "qd-aa-ui-audio").start()
    }

    private fun playSounds() {
        var track: AudioTrack? = null
        try {
            // The buffer is at least 6400 bytes, which is 200 ms of audio.
            val minimum = AudioTrack.getMinBufferSize(16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(16_000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(minimum.coerceAtLeast(6400))
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            track.play()
            while (!closed.get()) {
                // The 200 ms timeout lets the loop recheck closed while idle.
                val packet = sounds.poll(200, TimeUnit.MILLISECONDS) ?: continue
                var offset = 0
                while (offset < packet.size && !closed.get()) {
                    val written = track.write(packet, offset, packet.size - offset, AudioTrack.WRITE_NON_BLOCKING)
                    if (written < 0) throw IOException("AudioTrack AA: $written")
                    // A zero return means the track buffer is full, so wait 5 ms and retry;
                    // partial writes advance offset.
                    if (written == 0) Thread.sleep(5) else offset += written
                }
            }
        } catch (error: Exception) {
            // Errors after close come from teardown and are not reported.
            if (!closed.get()) failure(error)
        } finally {
            // runCatching keeps a failing stop from skipping release.
            runCatching { track?.stop() }
            track?.release()
        }
    }

    @Synchronized
    fun microphoneRequest(open: Boolean, window: Int) {
        // The old capture always stops first, so open=false just answers status 0.
        stopMic()
        if (!open) return micResponse(0)
        // Every failure path, here and below, answers -7.
        if (closed.get() || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
            !AaMicrophoneService.ready) {
            AppState.log("AA: микрофон недоступен; подготовьте микрофон в QD Drive перед подключением")
            return micResponse(-7)
        }
        try {
            val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(AudioFormat.Builder().setSampleRate(16_000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(minimum.coerceAtLeast(6400)).build()
            // If the record cannot start, release it here and let the outer catch answer -7.
            try {
                if (record.state != AudioRecord.STATE_INITIALIZED) throw IOException("Микрофон AA не инициализирован")
                record.startRecording()
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IOException("Микрофон AA не запущен")
            } catch (error: Exception) {
                record.release()
                throw error
            }
            // Set before the thread starts, so its loop sees its own record as current.
            recorder = record
            pendingMic.set(0)
            // A window of 0 becomes 1; 40 becomes 16.
            micWindow = window.coerceIn(1, 16)
            micResponse(0)
            Thread({ record(record) }, "qd-aa-microphone").start()
        } catch (error: Exception) {
            AppState.log("AA mic: ${error.javaClass.simpleName}")
            micResponse(-7)
        }
    }

    private fun micResponse(status: Int) =
        send(7, 0x8006, AaProto().number(1, status).number(2, micSession).build())

    /**
     * Runs on its own thread and owns the AudioRecord, releasing it on exit.
     */
    private fun record(record: AudioRecord) {
        try {
            // 640 bytes is 320 samples, 20 ms of audio.
            val buffer = ByteArray(640)
            while (!closed.get() && recorder === record) {
                val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                // Recheck after the blocking read, since stopMic may have replaced the recorder
                // meanwhile.
                if (closed.get() || recorder !== record) break
                if (read < 0) throw IOException("AudioRecord AA: $read")
                // With the window full, the chunk is dropped, not queued.
                if (read > 0 && pendingMic.get() < micWindow) {
                    pendingMic.incrementAndGet()
                    // An 8-byte big-endian microsecond timestamp precedes the PCM, so a 640-byte
                    // read sends 648 bytes.
                    send(7, 0, ByteBuffer.allocate(read + 8)
                        .putLong(SystemClock.elapsedRealtimeNanos() / 1_000L).put(buffer, 0, read).array())
                    micPackets++
                }
            }
        } catch (error: Exception) {
            if (!closed.get() && recorder === record) {
                AppState.log("AA mic read: ${error.javaClass.simpleName}")
                micResponse(-7)
            }
        } finally {
            // Clear only our own record, so a newer capture survives.
            synchronized(this) { if (recorder === record) recorder = null }
            runCatching { record.stop() }
            record.release()
        }
    }

    fun ackMic(count: Int) {
        // Counts outside 1..64 are ignored.
        if (count !in 1..64) return
        // Never below zero: pending 2 minus ack 3 gives 0.
        pendingMic.updateAndGet { (it - count).coerceAtLeast(0) }
    }

    @Synchronized
    fun stopMic() {
        // Only stops and clears; the reader thread releases the record.
        val current = recorder ?: return
        recorder = null
        runCatching { current.stop() }
    }

    fun diagnostics(): String = "micActive=${recorder != null}; micPackets=$micPackets"

    override fun close() {
        // Setting closed first makes both threads exit on their next check.
        closed.set(true)
        stopMic()
        sounds.clear()
    }
}
