package io.privovio.app.connection

/** Runs the reply under the write lock, only while the caller is still current. */
fun ownedBluetoothReply(writeLock: Any, isCurrent: () -> Boolean, reply: () -> Unit) {
    // Checking inside the lock keeps the check and the reply atomic against other holders of
    // writeLock.
    synchronized(writeLock) {
        if (isCurrent()) reply()
    }
}
