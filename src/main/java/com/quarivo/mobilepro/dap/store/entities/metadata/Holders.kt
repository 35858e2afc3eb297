package com.quarivo.mobilepro.dap.store.entities.metadata

import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction

/** One line of a record's summary: a control's label and its value as text. */
data class FormSummeryItem(val label: String, val value: String)

/** The control last edited, and its repeater when it sits in one. */
data class ControlIdentifier(val controlUid: String, val repeaterUid: String?)

data class ControlWithDataHolder(val control: DapControl?, val data: DapControlValue?)

/** A lookup control whose list depends on a parent control's value. */
data class DapDependencyHolder(
    var parentControlUid: String = "",
    var childControlUid: String = "",
    var parentControlField: String = "",
    var dataSourceField: String = "",
    var repeaterUid: String? = null,
    var position: Int? = null
)

/** One row of a lookup list; inactiveLookup is 1 for an active row, 0 for an inactive one. */
data class DapLookupHolder(
    val id: Int = 0,
    val displayValue: String? = null,
    val displaySubValue: String? = null,
    val inactiveLookup: Int = 1,
    val uid: String? = null
)

/** A record of another form linked to a related-documents control. */
data class DapRelatedDocument(
    var formUid: String = "",
    var documentUid: String = "",
    var notes: String? = null
)

/** A file, picture or sound record kept in a FileUpload control's value. */
data class DapFileInfo(
    var uid: String = "",
    var fileId: String? = null,
    var name: String? = null,
    var type: String? = null,
    var parentUid: String? = null,
    var controlUid: String? = null,
    var repeaterUid: String? = null,
    var repeaterRecord: String? = null,
    var repeaterPosition: Int? = null,
    var annotation: ArrayList<DapControlValue>? = null
)

/** A file to add, update or delete on the server once the record is saved. */
data class EditedFileHolder(val fileInfo: DapFileInfo, val outboxAction: OutboxAction)

data class SaveResult(
    val success: Boolean,
    val errors: List<FormDataWithContent.ValidationError>? = null,
    val message: String? = null,
    val recordUid: String? = null
)
