package com.quarivo.mobilepro.dap.store.entities.metadata

/** The value of one control in a record; dataType names the value's type (String, Integer, ...). */
class DapControlValue(var controlUid: String = "", var value: Any? = null, dataType: String? = null) {
    var valueDataType: String? = dataType
}

/** A record of a form. */
data class DapFormData(
    var uid: String? = null,
    var formUid: String? = null,
    var sourceUid: String? = null,
    var values: ArrayList<DapControlValue>? = arrayListOf(),
    var userPermissions: FormDataUserPermissions = FormDataUserPermissions(),
    var isSynced: Boolean = false,
    var createdBy: Int? = null,
    var createdDate: String? = null,
    var createdPoint: List<Double>? = null,
    var updatedBy: Int? = null,
    var updatedDate: String? = null,
    var updatedPoint: List<Double>? = null
)

/** A row of a repeater section: its own uid, its values, and "Delete" in action once it is removed. */
data class DapRepeaterRecord(
    var uid: String? = null,
    var action: String? = null,
    var values: ArrayList<DapControlValue>? = arrayListOf()
)

/** What the user may do with the records of a form. */
data class UserPermissions(
    var canCreateData: Boolean = false,
    var canReadData: Boolean = false,
    var canUpdateData: Boolean = false,
    var canDeleteData: Boolean = false,
    var canCopyData: Boolean = false,
    var canExportData: Boolean = false
)

/** What the user may do with one record; copyOfCanUpdateData keeps the update right of the record it was copied from. */
data class FormDataUserPermissions(
    var canDeleteData: Boolean = false,
    var canCreateData: Boolean = false,
    var canUpdateData: Boolean = false,
    var copyOfCanUpdateData: Boolean = canUpdateData
)
