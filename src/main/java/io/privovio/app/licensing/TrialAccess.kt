/*
 * Grants or refuses a trial based on a checksummed TrialRecord kept in two copies: one in the
 * app's no-backup directory and one in the public Documents folder. check needs storage permission
 * first. It loads the local copy, merges it with the shared copy when that exists, or creates a
 * fresh record only when starting is allowed. The record is then advanced with wall clock, boot
 * count and uptime, written to both files and turned into a localized State. Both entry points are
 * synchronized, and any exception becomes a refused State carrying its message.
 */
package io.privovio.app.licensing

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import io.privovio.app.R
import io.privovio.app.i18n.AppLanguage
import io.privovio.app.i18n.L
import java.io.File
import java.text.DateFormat
import java.util.Date

object TrialAccess {
    val EXPIRED: String get() = L.text(R.string.trial_expired)
    val PERMISSION: String get() = L.text(R.string.storage_permission_needed)

    data class State(
        val allowed: Boolean,
        val message: String,
        val end: Long = 0,
    )

    /**
     * On API 30 and later only all-files access counts; below that, both the read and write
     * external storage permissions must be granted.
     */
    fun hasPermission(c: Context): Boolean = if (Build.VERSION.SDK_INT >= 30) {
        Environment.isExternalStorageManager()
    } else {
        c.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun local(c: Context): AtomicFile =
        AtomicFile(File(c.noBackupFilesDir, "trial-state.txt"))

    private fun shared(): AtomicFile =
        AtomicFile(
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "PrivoVio/privovio-trial-v1.txt",
            ),
        )

    /**
     * Hashes ANDROID_ID under a fixed prefix, giving the 64 hex characters decode demands; a
     * missing or blank id throws, which check reports as unavailable.
     */
    private fun device(c: Context): String {
        val id = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
        require(!id.isNullOrBlank()) { L.text(R.string.device_id_failed) }
        return TrialRecord.hash("io.privovio.app/trial/v1/$id")
    }

    private fun advance(c: Context, r: TrialRecord) = r.advance(
        System.currentTimeMillis(),
        Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, 0),
        SystemClock.elapsedRealtime(),
    )

    private fun state(r: TrialRecord) = if (r.active) {
        val format = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            AppLanguage.locale(),
        )
        State(
            true,
            L.text(R.string.trial_until, format.format(Date(r.end))),
            r.end,
        )
    } else State(false, EXPIRED, r.end)

    private fun read(c: Context, f: AtomicFile): TrialRecord = f.openRead().use {
        TrialRecord.decode(it.readBounded(1025), device(c))
    }

    /**
     * On any failure the partial write is discarded with failWrite and the exception is rethrown,
     * so check turns it into a refused State.
     */
    private fun write(f: AtomicFile, r: TrialRecord) {
        val out = f.startWrite()
        try {
            out.write(r.encode())
            f.finishWrite(out)
        } catch (e: Exception) {
            f.failWrite(out)
            throw e
        }
    }
    /**
     * Also counts a leftover .bak backup, so a file caught mid-rewrite still counts as present.
     */
    private fun exists(f: AtomicFile) =
        f.baseFile.exists() || File("${f.baseFile.path}.bak").exists()
    private fun cached(c: Context) = local(c).takeIf(::exists)?.let { read(c, it) }
    /**
     * Mismatched start times throw; otherwise the copy with the later seen wins, e.g. local seen
     * 1,000 and shared seen 1,500 keeps the shared copy.
     */
    private fun combine(a: TrialRecord, b: TrialRecord?) =
        if (b == null) a else {
            require(a.start == b.start) { L.text(R.string.trial_file_replaced) }
            if (a.seen >= b.seen) a else b
        }

    @Synchronized
    fun startOrRestore(c: Context): State = check(c, true)

    @Synchronized
    fun status(c: Context): State = check(c, false)

    private fun check(c: Context, mayStart: Boolean): State {
        if (!hasPermission(c)) return State(false, PERMISSION)
        return try {
            val s = shared()
            var r = cached(c)
            when {
                // If only the local copy exists it is kept as is, and the shared file is recreated
                // from it further down.
                exists(s) -> r = combine(read(c, s), r)
                r == null -> {
                    // status never creates a record; only startOrRestore does.
                    if (!mayStart) return State(false, L.text(R.string.trial_not_started))
                    val n = System.currentTimeMillis()
                    r = TrialRecord(
                        device(c),
                        n,
                        n,
                        Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, 0),
                        SystemClock.elapsedRealtime(),
                    )
                }
            }
            val out = advance(c, r!!)
            write(local(c), out)
            write(s, out)
            state(out)
        } catch (e: Exception) {
            State(false, L.text(R.string.trial_unavailable, e.message))
        }
    }
}
