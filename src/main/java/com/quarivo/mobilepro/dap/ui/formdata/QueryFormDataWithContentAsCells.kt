/*
 * When the form content defines unique controls, the record being edited has its user permissions
 * reset to a restricted set; otherwise the record is left untouched.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataUserPermissions

internal fun queryFormDataWithContentAsCells(
    content: DapFormContent?,
    dataToEdit: DapFormData?
) {
    val checkLockPermissionRequirement = content?.uniqueConfig?.uniqueControls != null
    if (checkLockPermissionRequirement) {
        dataToEdit?.let {
            // Only canDeleteData carries over, and it is true only if it was true before. Both
            // later arguments negate a flag that is true inside this branch, so they are always
            // false.
            it.userPermissions = FormDataUserPermissions(it.userPermissions?.canDeleteData == true, !checkLockPermissionRequirement, !checkLockPermissionRequirement)
        }
    }
}
