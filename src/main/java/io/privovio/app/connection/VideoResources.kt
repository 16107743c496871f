package io.privovio.app.connection

import io.privovio.app.media.VideoCodecs
import io.privovio.protocol.QdVideoConfig

object VideoResources {
    /**
     * One barrier for the whole process, shared by every video producer.
     */
    val releases = VideoSourceReleaseBarrier()

    /** Robolectric has no AVC encoder; tests and the start harness give a stand-in here. */
    internal var encoderStarter: (Int, Int, QdVideoConfig, Boolean, () -> Boolean) -> VideoCodecs.StartedEncoder =
        VideoCodecs::startEncoder
}
