/*
 * Passes the form's user permissions to the callback; a null content gives the callback null.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.UserPermissions

@WorkerThread
suspend fun notifyUsesPermission(onResult: ResultCallback<UserPermissions?>, content: DapFormContent?) {
    onResult(content?.userPermissions)
}
