package io.privovio.app.connection

/** Owner of decoder-bound resources that reports whether they have been released. */
interface VideoResourceOwner { val isReleased: Boolean get() = true }
