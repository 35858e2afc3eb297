/*
 * Hands the given boolean to the result callback unchanged, without computing anything.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread

@WorkerThread
private suspend fun isContainsActionItem(onResult: ResultCallback<Boolean>, isContainActionItem: Boolean) {
    onResult(isContainActionItem)
}
