package dao

import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxBatch
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxEntity

/** The queued uploads of records. */
class DapOutboxDao(private val database: DapDatabase) {

    fun insertBatch(batch: DapOutboxBatch): Unit = TODO("#8")

    fun insertEntity(entity: DapOutboxEntity): Unit = TODO("#8")
}
