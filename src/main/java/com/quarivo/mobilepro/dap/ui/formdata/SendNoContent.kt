/*
 * Reports an empty result through the callback: new empty cell and revision lists, with title,
 * form uid and record uid becoming empty strings when content or data is null.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell

internal fun sendNoContent(
    onResult: (cellList: ArrayList<DapCell>, revisionList: Any?, formTitle: String, formId: String, recordId: String) -> Unit,
    content: DapFormContent?,
    data: DapFormData?
) {
    onResult(ArrayList(), ArrayList<Any?>(), content?.title ?: "", content?.uid ?: "", data?.uid ?: "")
}
