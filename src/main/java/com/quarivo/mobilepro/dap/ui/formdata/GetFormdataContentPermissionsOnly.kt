/*
 * Looks up form content by uid and posts to the LiveData whether the user may create data.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import androidx.lifecycle.MutableLiveData

@WorkerThread
private suspend fun getFormdataContentPermissionsOnly(value: String?, liveData: MutableLiveData<Boolean>, viewModel: FormDataViewModel){
    val formContent = value?.let {
        viewModel.dapFormContentDao.getByUid(it)
    }
    // A null uid, a missing content row or absent permissions all post true, so creation is
    // allowed by default.
    liveData.postValue(formContent?.userPermissions?.canCreateData ?: true)
}
