/*
 * Builds a list of display strings for one related document and posts it to the given LiveData.
 * Form content loaded by info.formUid resolves each column to a control, and form data loaded by
 * info.documentUid supplies the values, kept in columnUids order. Masked values become asterisks.
 * The missing-data string stands in when nothing is found, and a marker entry is appended for
 * unsynced records.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import androidx.lifecycle.MutableLiveData
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRelatedDocument
import com.quarivo.mobilepro.dap.store.entities.metadata.getControl

@WorkerThread
suspend fun getRelatedDocumentInfoAsArrayLiveData(viewModel: FormDataViewModel, info: DapRelatedDocument, ld: MutableLiveData<ArrayList<String?>?>, columnUids: ArrayList<String>) {
    val existingPresets: ArrayList<String?> = arrayListOf()

    val formContent = viewModel.dapFormContentDao.getByUid(info.formUid)
    // Without form content no control can be resolved, so only the missing-data string is posted.
    if (formContent == null) {
        existingPresets.add(viewModel.getDataMissingString())
        ld.postValue(existingPresets)
        return
    }

    val formInfo = viewModel.dapFormDataDao.getByUid(info.documentUid)
    columnUids.forEach { columnUid ->
        val col = formContent.getControl(columnUid)
        if (col is DapControl) {
            val colValues = formInfo?.values?.find { x -> x.controlUid == columnUid }?.value
            if (colValues != null) {
                val value = viewModel.getStringValue(col, colValues)
                // Values that convert to null and deprecated controls are left out of the list.
                if (value != null && !col.isDeprecated) {
                    if (col.properties.mask.value) {
                        existingPresets.add("**********")
                    } else {
                        existingPresets.add(value)
                    }
                }
            }
        }
    }
    if (existingPresets.size == 0) {
        existingPresets.add(viewModel.getDataMissingString())
    }
    if (formInfo != null && !formInfo.isSynced) {
        existingPresets.add("unSyncedRecord")
    }
    ld.postValue(existingPresets)
}
