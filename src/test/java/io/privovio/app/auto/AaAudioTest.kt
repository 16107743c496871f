package io.privovio.app.auto

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AaAudioTest {
    @Test(timeout = 60_000)
    fun microphoneIsRefusedUntilTheServiceIsPrepared() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val answers = mutableListOf<Int>()
        val audio = AaAudio(app, send = { channel, flags, payload ->
            if (channel == 7 && flags == 32774) synchronized(answers) { answers += AaProto.Fields(payload).int(1) }
        }, failure = { throw it })
        audio.microphoneRequest(open = true, window = 4)
        val service = Robolectric.buildService(AaMicrophoneService::class.java).create().startCommand(0, 1)
        audio.microphoneRequest(open = true, window = 4)
        audio.close()
        service.destroy()
        assertEquals(listOf(-7, 0), synchronized(answers) { answers.toList() })
        assertFalse(AaMicrophoneService.ready)
    }
}
