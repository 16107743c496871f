/*
 * IOException raised when video decoder cleanup does not finish in time.
 */
package io.privovio.app.connection

import java.io.IOException

class VideoSourceReleaseTimeoutException : IOException("Video decoder cleanup timed out")
