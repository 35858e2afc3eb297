/*
 * Forwards the given flag unchanged to the result callback.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread

@WorkerThread
private suspend fun getRecordIsAvaialableOrNotCheck(onResult: ResultCallback<Boolean>, form: Boolean){
    onResult(form)
}
