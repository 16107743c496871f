/*
 * Loads and saves a single PurchaseRecord, reporting failures through declared checked exceptions.
 */
package io.privovio.app.licensing

import org.json.JSONException

interface PurchaseStore {
    @Throws(PurchaseException::class)
    fun read(): PurchaseRecord?

    @Throws(PurchaseException::class, JSONException::class)
    fun write(record: PurchaseRecord)
}
