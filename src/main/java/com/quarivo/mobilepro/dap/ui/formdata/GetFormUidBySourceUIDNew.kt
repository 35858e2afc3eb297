/*
 * Passes the given form uid, which may be null, straight to the callback without any lookup.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread

@SuppressLint("NullSafeMutableLiveData")
@WorkerThread
private suspend fun getFormUidBySourceUIDNew(getFormUid: ResultCallback<String?>, formUid: String?) {
    getFormUid(formUid)
}
