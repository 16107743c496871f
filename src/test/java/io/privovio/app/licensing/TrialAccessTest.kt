/*
 * Tests TrialAccess with an external storage volume and an ANDROID_ID set before each test.
 * allFilesAccess sets this app's MANAGE_EXTERNAL_STORAGE app-op mode. rewrite edits the
 * TrialRecord in both the no-backup directory and the Documents file, so a test can move the
 * recorded start and last-seen times. One test covers starting the trial once all-files access is
 * allowed; the other covers expiry and a clock behind the last-seen time.
 */
package io.privovio.app.licensing

import android.app.AppOpsManager
import android.os.Environment
import android.provider.Settings
import io.privovio.app.R
import io.privovio.app.i18n.AppLanguage
import io.privovio.app.i18n.L
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class TrialAccessTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Environment.isExternalStorageManager looks at the first external storage volume.
        ShadowEnvironment.addExternalDir("emulated")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60")
    }

    @Test
    fun theTrialStartsWithAllFilesAccessAndReportsItsEnd() {
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        // Without all-files access the trial cannot start, and the state's message is
        // TrialAccess.PERMISSION.
        assertEquals(TrialAccess.PERMISSION, TrialAccess.startOrRestore(app).message)
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // Granting access does not start the trial by itself; status still reports that it has not
        // started.
        assertEquals(L.text(R.string.trial_not_started), TrialAccess.status(app).message)
        val state = TrialAccess.startOrRestore(app)
        assertTrue(state.allowed)
        // The end is the start plus DURATION; the one-minute slack covers the time between
        // starting the trial and reading the clock here.
        assertTrue(state.end - System.currentTimeMillis() in TrialRecord.DURATION - 60_000..TrialRecord.DURATION)
        val end = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AppLanguage.locale()).format(Date(state.end))
        assertEquals(L.text(R.string.trial_until, end), state.message)
        assertEquals(state, TrialAccess.status(app))
    }

    @Test
    fun theTrialEndsAfterThreeDaysAndRefusesAClockSetBack() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        TrialAccess.startOrRestore(app)
        val now = System.currentTimeMillis()
        // Moving start and seen back by DURATION plus a minute puts the trial one minute past its
        // end, which status reports as expired, ending at start plus DURATION.
        val started = now - TrialRecord.DURATION - 60_000
        rewrite { it.copy(start = started, seen = started) }
        assertEquals(TrialAccess.State(false, TrialAccess.EXPIRED, started + TrialRecord.DURATION), TrialAccess.status(app))
        // The phone's clock now reads an hour before the trial was last seen.
        rewrite { it.copy(start = now - 60_000, seen = now + 3_600_000) }
        assertEquals(
            L.text(R.string.trial_unavailable, L.text(R.string.check_phone_clock)),
            TrialAccess.status(app).message,
        )
    }

    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        app.applicationInfo.uid,
        app.packageName,
        mode,
    )

    /** Changes the trial record in both of the places TrialAccess keeps it. */
    private fun rewrite(change: (TrialRecord) -> TrialRecord) {
        val files = listOf(
            File(app.noBackupFilesDir, "trial-state.txt"),
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PrivoVio/privovio-trial-v1.txt"),
        )
        val bytes = files[0].readBytes()
        // decode takes the raw bytes together with the file's second line, and the changed record
        // is written back to both files.
        val record = change(TrialRecord.decode(bytes, bytes.toString(Charsets.US_ASCII).split('\n')[1]))
        files.forEach { it.writeBytes(record.encode()) }
    }
}
