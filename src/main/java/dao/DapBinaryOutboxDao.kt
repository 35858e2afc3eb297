package dao

import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.entities.outbox.DapBinaryOutboxEntity

/** The queued uploads of files. */
class DapBinaryOutboxDao(private val database: DapDatabase) {

    fun insert(entity: DapBinaryOutboxEntity): Unit = TODO("#8")
}
