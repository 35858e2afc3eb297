package com.quarivo.mobilepro.dap.ui.formdata

import org.koin.core.component.KoinComponent
import listing.ListViewModel
import dates.DateStrings
import logging.AppLog
import permissions.PermissionChecker
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.DapLogEvent
import com.quarivo.mobilepro.dap.GpsLocationResult
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.SaveResult
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class FormDataViewModel : ViewModel(), KoinComponent {

    private var backNavigationAfterAutosave: Boolean = false

    private val formDataWithContentLiveData = MutableLiveData<Array<DapCell>?>()

    private var formDataWithContent: FormDataWithContent? = null
    private var cellForRelatadData: DapCell.RelatedDocumentsHeader? = null


    private var executeOnceAfterRecordResponse = 0
    private var listViewModel: WeakReference<ListViewModel>? = null
    private var isDuplicateData = false
    private var isDuplicateCheck = false
    fun setExecuteOnceAfterRecordResponse(value: Int) {
        executeOnceAfterRecordResponse = value
    }

    fun setDataUid(value: String) {
        val listModel = listViewModel?.get()
        if (listModel == null) {
            AppLog.error("Set dataUid failed to receive listModel")
        } else {
            listModel.setDataUid(value)
        }
    }

    fun setDuplicateCheck(b: Boolean) {
        isDuplicateCheck = b
    }

    fun setDuplicateData(b: Boolean) {
        isDuplicateData = b
    }

    open fun saveEnabletofalse(): Job {
        return viewModelScope.launch(Dispatchers.Default) {
            formDataWithContent?.apply {
                savedRecord = false
            }
        }
    }

    open fun save(
        isRecordCreateFromRelatedDataControl: Boolean,
        isBackToRelatedData: Boolean = false,
        navigatedFromAuditScreen: Boolean = false,
        navigatedFromImsScreen: Boolean = false,
        restrict: Boolean = false
    ): LiveData<SaveResult> {

        val liveData = MutableLiveData<SaveResult>()
        val value = formDataWithContent
        if (value != null) {
            val errors =
                value.validate()
            if (errors.isNotEmpty() && !restrict) {
                liveData.value = SaveResult(
                    false, errors
                )
            } else {
                removeRepeaterRecord(value, false, isRecordCreateFromRelatedDataControl)
                viewModelScope.launch(Dispatchers.Default) {
                    val refreshedDapFormDataEntity =
                        dapFormDataDao.getByUid(dataUid)?.let { dapFormDataDao.refresh(it) }
                    value.changeAddStatusForRepeaterRecords(isDuplicateData)
                    value.removeExcessValuesForSave()
                    value.checkNumericControlsFormat()
                    if (value.data == null) {
                        liveData.postValue(SaveResult(false, errors))
                        return@launch
                    }
                    val data =
                        value.data ?: return@launch

                    val gpsLocationResult =
                        gpsProvider.getLocation()

                    // Updating fields before saving
                    if (isDuplicateCheck) {
                        value.savedRecord = false
                        data.apply {
                            updatedBy = null
                            updatedPoint = null
                            updatedDate = null
                        }
                    }
                    setDataCreationToOtherLinkedForm(
                        isRecordCreateFromRelatedDataControl,
                        data,
                        value
                    )
                    if (value.savedRecord) {
                        val now = DateStrings.format(Date())
                        val userId =
                            userInfo.Id?.toInt() ?: 0
                        data.updatedDate = now
                        data.updatedBy = userId
                        value.setUpdatedInfoToSystemGeneratedSection(userId, now)
                        if (gpsLocationResult is GpsLocationResult.Located) {
                            data.updatedPoint = listOf(
                                gpsLocationResult.latitude,
                                gpsLocationResult.longitude
                            )
                        }
                        data.uid?.let {
                            logger.log(DapLogEvent.DapCloseAndSaveDocument, formUid, it)
                        }
                        logger.flush()
                    } else {
                        if (gpsLocationResult is GpsLocationResult.Located) {
                            data.createdPoint = listOf(
                                gpsLocationResult.latitude,
                                gpsLocationResult.longitude
                            )
                        }
                        // New records take the user's module 75 edit and delete permissions
                        data.userPermissions.canUpdateData =
                            PermissionChecker.instance().check(
                                750009L,
                                75L,
                                750006L
                            )

                        data.userPermissions.canDeleteData =
                            PermissionChecker.instance().check(
                                750008L,
                                75L,
                                750006L
                            )

                        if (navigatedFromAuditScreen && !checkifDAPModulePermission(75)) {
                            data.userPermissions.canUpdateData = true
                            data.userPermissions.canDeleteData = true
                        }
                        if (navigatedFromImsScreen && !checkifDAPModulePermission(75)) {
                            data.userPermissions.canUpdateData = true
                            data.userPermissions.canDeleteData = true
                        }

                        data.uid?.let {
                            logger.log(DapLogEvent.DapCloseAndAddDocument, formUid, it)
                        }
                        logger.flush()
                    }
                    AppLog.debug("Json before Save: " + gson.toJson(data))
                    if (isDuplicateCheck) {
                        data.userPermissions.canUpdateData =
                            data.userPermissions.copyOfCanUpdateData
                    }
                    val isUniqueExist =
                        value.content?.uniqueConfig?.uniqueControls.isNullOrEmpty().not()
                    updateCalendarActioItems(isUniqueExist)
                    dapFormDataDao.save(data)
                    if (hasActionItems != true)
                        createBatch(
                            value,
                            isDuplicateCheck,
                            refreshedDapFormDataEntity?.values,
                            needModifyIfUdsaved = true,
                            restrict
                        )
                    else
                        createBatch(
                            value,
                            isDuplicateCheck,
                            refreshedDapFormDataEntity?.values,
                            needModifyIfUdsaved = false,
                            restrict
                        )

                    createBinaryOutboxEntities(
                        value,
                        isRecordCreateFromRelatedDataControl,
                        isBackToRelatedData
                    )


                    value.savedRecord = true
                    dapOutboxDataUploader.upload()
                    dapBinaryOutboxDataUploader.upload()
                    val saveResult = SaveResult(
                        true,
                        null,
                        null,
                        data.uid
                    )
                    liveData.postValue(saveResult)
                }
            }
        }
        return liveData
    }

    fun setBackNavigationAfterAutosave(backNavigationAfterAutosave: Boolean) {
        this.backNavigationAfterAutosave = backNavigationAfterAutosave
    }

    open fun setControlInformationInViewModel(changedCell: DapCell.Control, isUserChange: Boolean) {
        formDataWithContent?.setPopulateControlInformation(changedCell)
    }

    fun setCellForRelatadData(relatedDocumentsHeader: DapCell.RelatedDocumentsHeader?) {
        this.cellForRelatadData = relatedDocumentsHeader
    }

    fun setCollapsedRepeaterHeader(repeaterUid: String, isCollapsed: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.setCollapsedRepeaterHeader(repeaterUid, isCollapsed)
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    fun setCollapsedRepeaterRecord(repeaterUid: String, position: Int, isCollapsed: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.setCollapsedRepeaterRecord(repeaterUid, position, isCollapsed)
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())

        }
    }

}
