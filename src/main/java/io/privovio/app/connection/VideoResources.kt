package io.privovio.app.connection

object VideoResources {
    /**
     * One barrier for the whole process, shared by every video producer.
     */
    val releases = VideoSourceReleaseBarrier()
}
