package com.quarivo.mobilepro.dap.ui.formdata.holders

import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRelatedDocument

/**
 * One line of the form screen. Cells of a repeater row carry the repeater's uid and the row's
 * position; top-level cells carry neither.
 */
sealed class DapCell {
    data class Control(
        val control: DapControl,
        val value: DapControlValue,
        val repeaterUid: String? = null,
        val position: Int? = null
    ) : DapCell()

    /** One file of a FileUpload control. */
    data class FileControl(
        val control: DapControl,
        val value: DapFileInfo,
        val repeaterUid: String? = null,
        val position: Int? = null
    ) : DapCell()

    data class MultipleActionItemHeader(val control: DapControl, val controlUid: String, val repeaterUid: String? = null, val position: Int? = null) : DapCell()

    /** The action item at position in the control's list. */
    data class ActionItemCard(val control: DapControl, val controlUid: String, val position: Int, val actionItemUid: String) : DapCell()

    data class RelatedDocumentsHeader(val control: DapControl, val controlUid: String, val repeaterUid: String? = null, val position: Int? = null) : DapCell()

    /** The linked record at position in the control's list. */
    data class RelatedDocumentCard(val control: DapControl, val controlUid: String, val position: Int, val document: DapRelatedDocument, val repeaterUid: String? = null, val repeaterPosition: Int? = null) : DapCell()

    data class MultipickListControl(val control: DapControl, val value: DapControlValue) : DapCell()
}
