package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.DapRelatedDocument

/** What a screen hands the form screen when it opens it or answers it. */
class Parameter {

    /** The records chosen for a related-documents control, with the row when the control sits in a repeater. */
    data class RelatedDataResponseHolder(
        val controlUid: String,
        val documents: ArrayList<DapRelatedDocument>,
        val repeaterUid: String? = null,
        val position: Int? = null
    )
}
