/*
 * Queues record uploads in two tables: outbox_batch keeps a status column beside each batch's
 * JSON, and outbox_entity keeps the uid of its batch in batch_id beside each entity's JSON. A
 * caller inserts a batch and its entities, reads the batches of one status and then the entities
 * of each, and moves a batch on with setBatchStatus.
 */
package dao

import android.content.ContentValues
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.readJson
import com.quarivo.mobilepro.dap.store.entities.outbox.BatchStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxBatch
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxEntity

/** The queued uploads of records: batches, and the entities queued under each. */
class DapOutboxDao(private val database: DapDatabase) {

    fun insertBatch(batch: DapOutboxBatch) {
        database.writableDatabase.insert("outbox_batch", null, ContentValues().apply {
            put("uid", batch.uid)
            // Stored as the enum's name, the same text that getBatches and setBatchStatus use, so
            // that filtering by status matches.
            put("status", batch.batchStatus.name)
            put("data", dapGson.toJson(batch))
        })
    }

    fun insertEntity(entity: DapOutboxEntity) {
        database.writableDatabase.insert("outbox_entity", null, ContentValues().apply {
            put("uid", entity.uid)
            put("batch_id", entity.batchId)
            put("data", dapGson.toJson(entity))
        })
    }

    fun getBatches(status: BatchStatus): List<DapOutboxBatch> =
        database.readJson("SELECT data FROM outbox_batch WHERE status = ? ORDER BY rowid", status.name, DapOutboxBatch::class.java)

    fun getEntities(batchUid: String): List<DapOutboxEntity> =
        database.readJson("SELECT data FROM outbox_entity WHERE batch_id = ? ORDER BY rowid", batchUid, DapOutboxEntity::class.java)

    /**
     * The status is set on the given object first, so the JSON written to data agrees with the
     * status column; the caller's batch is changed as well.
     */
    fun setBatchStatus(batch: DapOutboxBatch, status: BatchStatus) {
        batch.batchStatus = status
        database.writableDatabase.update("outbox_batch", ContentValues().apply {
            put("status", status.name)
            put("data", dapGson.toJson(batch))
        }, "uid = ?", arrayOf(batch.uid))
    }
}
