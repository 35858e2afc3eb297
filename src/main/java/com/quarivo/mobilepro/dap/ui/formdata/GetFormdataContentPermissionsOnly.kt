package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import androidx.lifecycle.MutableLiveData
import kotlin.jvm.internal.Ref

@WorkerThread
private suspend fun getFormdataContentPermissionsOnly(value: String?, liveData: Ref.ObjectRef<MutableLiveData<Boolean>>, viewModel: FormDataViewModel){
    val formContent = value?.let {
        viewModel.dapFormContentDao.getByUid(it)
    }
    liveData.element.postValue(formContent?.userPermissions?.canCreateData ?: true)
}
