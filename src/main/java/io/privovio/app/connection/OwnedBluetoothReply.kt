package io.privovio.app.connection

/** Runs the reply under the write lock, only while the caller is still current. */
fun Any.ownedBluetoothReply(isCurrent: () -> Boolean, reply: () -> Unit) {
    // Checking inside the lock keeps the check and the reply atomic against other holders of
    // writeLock.
    synchronized(this) {
        if (isCurrent()) reply()
    }
}
