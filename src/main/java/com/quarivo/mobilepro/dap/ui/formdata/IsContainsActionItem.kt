package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import kotlin.jvm.internal.Ref

@WorkerThread
private suspend fun isContainsActionItem(onResult: ResultCallback<Boolean>, isContainActionItem: Ref.BooleanRef) {
    onResult(isContainActionItem.element)
}
