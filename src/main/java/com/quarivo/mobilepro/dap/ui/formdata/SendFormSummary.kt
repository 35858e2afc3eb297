/*
 * Passes the cells and summary list to the callback with the form title, form uid and record uid,
 * each becoming an empty string when its source is null.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell

internal fun sendFormSummary(
    onResult: (cellList: ArrayList<DapCell>, revisionList: Any?, formTitle: String, formId: String, recordId: String) -> Unit,
    dapCell: ArrayList<DapCell>,
    formSummeryList: Any?,
    content: DapFormContent?,
    data: DapFormData?
) {
    onResult(dapCell, formSummeryList, content?.title ?: "", content?.uid ?: "", data?.uid ?: "")
}
