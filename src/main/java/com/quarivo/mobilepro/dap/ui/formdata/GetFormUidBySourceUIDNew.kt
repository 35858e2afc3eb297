package com.quarivo.mobilepro.dap.ui.formdata

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import kotlin.jvm.internal.Ref

@SuppressLint("NullSafeMutableLiveData")
@WorkerThread
private suspend fun getFormUidBySourceUIDNew(getFormUid: ResultCallback<String?>, formUid: Ref.ObjectRef<String?>) {
    getFormUid(formUid.element)
}
