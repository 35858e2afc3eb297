/*
 * Reports a record with no cells and an empty revision list. A missing title becomes an empty
 * string, while the ids fall back to formUid and dataUid, which may be null.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData

@WorkerThread
suspend fun sendEmptyResult(onResult: ContentResultCallback, contentForNullTitle: DapFormContent?, formUid: String?, data: DapFormData?, dataUid: String?){
    onResult(
        ArrayList(),
        ArrayList<Any?>(),
        contentForNullTitle?.title ?: "",
        contentForNullTitle?.uid ?: formUid,
        data?.uid ?: dataUid
    )
}
