package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell

/** Gets the answer of a query, on the main thread. */
typealias ResultCallback<T> = (T) -> Unit

/** Gets a record's cells, its summary, the form's title, the form's uid and the record's uid. */
typealias ContentResultCallback = (cellList: ArrayList<DapCell>, revisionList: Any?, formTitle: String, formId: String?, recordId: String?) -> Unit
