/*
 * Persists the installation, its idempotency key and any current order as one JSON record in
 * storage the platform excludes from backup. write serializes the fields that read parses back,
 * leaving out the checkout URL. read checks every field and reports any damage as STORAGE instead
 * of returning a partial record. AtomicFile swaps the file as a whole, so a failed write keeps the
 * previous record. readBounded is shared with the HTTP client to cap reads.
 */
package io.privovio.app.licensing

import android.content.Context
import android.util.AtomicFile
import io.privovio.app.licensing.PurchaseException.Reason

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

import org.json.JSONObject

/** AtomicFile gives all-or-old recovery of the stored purchase record. */
class PurchaseFileStore(context: Context) : PurchaseStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "purchase-v1.json"))

    override fun read(): PurchaseRecord? {
        val data = try {
            file.openRead().use { it.readBounded(8192 + 1) }
        } catch (_: FileNotFoundException) {
            // A missing file means there is no record yet, unless the base file or its .bak
            // remains, which is treated as damaged storage.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists())
                throw PurchaseException(Reason.STORAGE) else return null
        } catch (_: Exception) {
            throw PurchaseException(Reason.STORAGE)
        }
        return try {
            // Reading 8193 bytes and requiring at most 8192 rejects an oversized file instead of
            // parsing a truncated prefix.
            require(data.size <= 8192)
            val value = JSONObject(data.toString(Charsets.UTF_8))
            val installation = value.getString("installation")
            require(installation.startsWith("QD1-") &&
                installation.length in 100..256)
            val idempotencyKey = value.getString("idempotency_key").also {
                // The key must already be in UUID.toString form, so an uppercase or otherwise
                // non-canonical UUID fails.
                require(UUID.fromString(it).toString() == it)
            }
            val order = value.optJSONObject("order")?.let {
                // Stored orders have no checkout URL, so they use PurchaseOrder's default for it.
                // Each order must pass PurchasePolicy's id, token and price checks.
                PurchaseOrder(id = it.getString("order_id"), accessToken = it.getString("access_token"),
                    paymentStatus = it.optString("payment_status", "pending"),
                    licenseStatus = it.optString("license_status", "pending"),
                    amountMinor = it.getInt("amount_minor"), currency = it.getString("currency")).also { value ->
                    require(PurchasePolicy.validOrderId(value.id) && PurchasePolicy.validAccessToken(value.accessToken) &&
                        PurchasePolicy.validPrice(value))
                }
            }
            PurchaseRecord(installation, idempotencyKey, order)
        } catch (_: Exception) {
            throw PurchaseException(Reason.STORAGE)
        }
    }

    override fun write(record: PurchaseRecord) {
        val value = JSONObject().put("installation", record.installation)
            .put("idempotency_key", record.idempotencyKey)
        record.order?.let { order ->
            value.put("order", JSONObject().put("order_id", order.id).put("access_token", order.accessToken)
                .put("payment_status", order.paymentStatus).put("license_status", order.licenseStatus)
                .put("amount_minor", order.amountMinor).put("currency", order.currency))
        }
        try {
            val stream = file.startWrite()
            try {
                stream.write(value.toString().toByteArray(Charsets.UTF_8)); file.finishWrite(stream)
            } catch (exception: Exception) {
                // failWrite discards the partial new file so the previous record stays readable,
                // and both failure paths surface as STORAGE.
                file.failWrite(stream); throw exception
            }
        } catch (_: Exception) {
            throw PurchaseException(Reason.STORAGE)
        }
    }
}

/**
 * Reads to the end of the stream or [limit] bytes, whichever comes first; callers pass one byte
 * more than they accept and check the size themselves.
 */
internal fun java.io.InputStream.readBounded(limit: Int): ByteArray {
    val output = java.io.ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    // Each read asks only for the bytes still allowed, so output never exceeds limit. With limit
    // 8193 and 8192 bytes already read, the next read asks for one byte.
    while (output.size() < limit) {
        val read = read(chunk, 0, minOf(chunk.size, limit - output.size()))
        if (read < 0) break
        output.write(chunk, 0, read)
    }
    return output.toByteArray()
}
