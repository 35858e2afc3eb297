/*
 * Stores each queued file upload as a binary_outbox row whose status column mirrors outboxStatus
 * and whose data column holds the whole entity as JSON. Reads filter on the status column and
 * decode the JSON in insertion order; setStatus rewrites both columns so they stay in step.
 */
package dao

import android.content.ContentValues
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.readJson
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryOutboxStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.DapBinaryOutboxEntity

/** The queued uploads of files. */
class DapBinaryOutboxDao(private val database: DapDatabase) {

    fun insert(entity: DapBinaryOutboxEntity) {
        database.writableDatabase.insert("binary_outbox", null, row(entity))
    }

    fun getEntities(status: BinaryOutboxStatus): List<DapBinaryOutboxEntity> =
        database.readJson("SELECT data FROM binary_outbox WHERE status = ? ORDER BY rowid", status.name, DapBinaryOutboxEntity::class.java)

    fun setStatus(entity: DapBinaryOutboxEntity, status: BinaryOutboxStatus) {
        entity.outboxStatus = status
        // The row is matched by uuid; an entity that was never inserted updates nothing.
        database.writableDatabase.update("binary_outbox", row(entity), "uuid = ?", arrayOf(entity.uuid))
    }

    private fun row(entity: DapBinaryOutboxEntity) = ContentValues().apply {
        put("uuid", entity.uuid)
        put("status", entity.outboxStatus.name)
        put("data", dapGson.toJson(entity))
    }
}
