/*
 * For an unsaved record that was not created from a related data control, strips deleted repeater
 * records from the record's values and persists the result; any other record is left unchanged.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent

internal suspend fun removeRepeaterRecord(
    fdwc: FormDataWithContent,
    isRecordCreateFromRelatedDataControl: Boolean,
    value: Boolean,
    viewModel: FormDataViewModel
) {
    if (!fdwc.savedRecord && !isRecordCreateFromRelatedDataControl) {
        fdwc.data?.let {
            it.values = fdwc.removeDeletedRepeaterRecords(value) as ArrayList<DapControlValue>
        }
        fdwc.data?.let {
            // Runs after the values are replaced, so the stored record no longer holds the removed
            // repeater entries.
            viewModel.dapFormDataDao.updateFormData(it)
        }
    }
}
