package com.quarivo.mobilepro.dap

import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import dao.DapFormDataDao

/** Runs the forms' set-action scripts, which keep the records that set actions made in other forms in step. */
class ScriptHandler(private val dapFormDataDao: DapFormDataDao) {

    /** The records that set actions made for rows no longer in the record leave the store. */
    fun executeSetActionScript(formDataWithContent: FormDataWithContent) {
        val rows = formDataWithContent.rowUids()
        formDataWithContent.setActionRecords.filter { it.parentRecordUid != null && it.parentUid !in rows }
            .forEach { record -> record.uid?.let { dapFormDataDao.delete(it) } }
    }
}
