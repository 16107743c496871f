// A stand-in for the USB accessory's byte stream under Robolectric, whose UsbManager.openAccessory
// opens a plain file: that file is made a link to the slave of a raw pseudo-terminal, and a
// python3 bridge carries the master's bytes to and from the head-unit stand-in. Not part of the app.
package io.privovio.stubs

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/** A two-way byte stream whose phone end is opened through [file]. */
class AccessoryLink(private val file: Path) : AutoCloseable {
    private val bridge = ProcessBuilder("python3", "-c", BRIDGE).start()

    /** What the phone wrote. */
    val fromPhone: InputStream = bridge.inputStream

    /** What the phone will read. */
    val toPhone: OutputStream = bridge.outputStream

    init {
        val slave = bridge.errorStream.bufferedReader().readLine() ?: error("pty bridge did not start")
        Files.createDirectories(file.parent)
        Files.deleteIfExists(file)
        Files.createSymbolicLink(file, Paths.get(slave))
    }

    override fun close() {
        Files.deleteIfExists(file)
        bridge.destroy()
        bridge.waitFor(2, TimeUnit.SECONDS)
    }

    companion object {
        /** The file Robolectric's UsbManager.openAccessory opens. */
        fun robolectricAccessoryFile(): Path =
            org.robolectric.RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file")

        // The slave stays open here too, so the master never sees a hang-up between two openings.
        private val BRIDGE = """
import os, pty, sys, threading, tty
master, slave = pty.openpty()
tty.setraw(slave)
sys.stderr.write(os.ttyname(slave) + "\n")
sys.stderr.flush()
def down():
    while True:
        data = os.read(0, 65536)
        if not data:
            os._exit(0)
        while data:
            data = data[os.write(master, data):]
threading.Thread(target=down, daemon=True).start()
while True:
    data = os.read(master, 65536)
    if not data:
        break
    os.write(1, data)
""".trimIndent()
    }
}
