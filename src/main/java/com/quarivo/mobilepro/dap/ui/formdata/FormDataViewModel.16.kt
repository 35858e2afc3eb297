package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlWithDataHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataUserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import connectivity.ConnectionState
import core.ViewModelOwner
import repository.CalendarRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal open class FormDataViewModel : ViewModel(), ViewModelOwner {

    var formDataWithContent: FormDataWithContent? = null

    var isDuplicateCheck = false
    var isDuplicateData = false
    var isRelatedDataAddClickbtn = false

    val formDataWithContentLiveData = MutableLiveData<ArrayList<DapCell>?>()
    var title: String? = null

    /**
     * Returns an empty LiveData at once and fills it later from IO. A null string value is posted
     * as "".
     */
    fun getValueAsStringLiveData(holder: ControlWithDataHolder): LiveData<String> {
        val liveData: MutableLiveData<String> = MutableLiveData()
        viewModelScope.launch(Dispatchers.IO) {
            val control = holder.control
            val data = holder.data
            liveData.postValue(
                getStringValue(
                    control,
                    data?.value
                ) ?: ""
            )
        }
        return liveData
    }

    open fun get_Active_InActive_UIDS_from_ControlValues(controlvalue: Any?): String {
        var missionforpatient = ""
        try {
            if (controlvalue is String) {
                missionforpatient += "\"$controlvalue\""
            } else if (controlvalue is ArrayList<*>) {
                // For ["a", "b"] the result is "a" ,"b" with each uid in quotes and one trailing
                // space. An empty list makes the substring throw, so the catch returns "".
                var joinedUids = ""
                for (data in controlvalue) {
                    joinedUids += "\"" + data.toString() + "\"" + " ,"
                }
                // Drops only the trailing comma of the joined list
                return joinedUids.substring(0, joinedUids.length - 1)
            }
        } catch (exception: Exception) {
        }
        return missionforpatient
    }

    /**
     * The check runs on IO, and onResult is called on Main so callers can touch views.
     */
    fun isContainsActionItem(onResult: (Boolean) -> Unit): Job = viewModelScope.launch(Dispatchers.IO) {
        val isContainsActionItem = hasActionItem()
       viewModelScope.launch(Dispatchers.Main){
           onResult(isContainsActionItem)
       }
    }

    /**
     * Used to link the AI to the DAP-Form
     */
    fun linkAIToDAPRecord(actionItem: CalendarActionItemEntity, formUid: String) {
        // Blocks the calling thread until both reads finish, so formDataWithContent is set before
        // the loop and save below use it.
        formDataWithContent = runBlocking {
            val data = dapFormDataDao.getFormDataByUid(actionItem.SourceUID.toString())
            val content = dapFormContentDao.getFormContentByUid(formUid)

            FormDataWithContent(content, data)
        }
        val linkedActionItems =
            CalendarRepository.getInstance().findLinkedActionItems(actionItem.SourceUID.toString())
        for (linkedActionItem in linkedActionItems) {
            changeActionItemsValues(actionItem)
        }
        save(false, false, false, false, true)
    }

    fun notifyImageEdited(fileInfo: DapFileInfo) {
        viewModelScope.launch(Dispatchers.Default) {
            // Keyed by uid plus type, so the same uid with another type is a separate entry.
            formDataWithContent?.addFilenameForUpdateWhenDocumentSaved(fileInfo.uid + fileInfo.type, fileInfo)
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /**
     * This will return a job.
     */
    open fun queryFormDataWithContentAsCells(
        isChildRecord: Boolean,
        fdwc: FormDataWithContent?,
        navigatedFromAuditScreen: Boolean,
        typeString: String,
        list: ArrayList<String>?,
        auditProgramEntity: String,
        leadAuditors: ArrayList<String>?,
        navigatedFromImsScreen: Boolean,
        isIncidentLocked: Boolean,
        imsEntityId: String,
        imsTypeList: ArrayList<Int>?, sectionName: String,
    ): Job {
        return viewModelScope.launch(Dispatchers.IO) {

            // Once loaded, later calls return at once, so in-memory edits are not replaced by a
            // reload.
            if (this@FormDataViewModel.formDataWithContent != null) {
                return@launch
            }

            val alreadySavedFormData =  dapFormDataDao.getFormDataByUid(this@FormDataViewModel.dataUid)
            val formDataClone = alreadySavedFormData?.let {dapFormDataDao.duplicate(it) }
            val content = dapFormContentDao.getFormContentByUid(this@FormDataViewModel.formUid)

            correctTypes(
                content,
                navigatedFromAuditScreen,
                typeString,
                list,
                auditProgramEntity,
                leadAuditors,
                navigatedFromImsScreen,
                isIncidentLocked,
                imsEntityId,
                imsTypeList,
                sectionName
            )

            //To check whether duplicate is clicked
            if (isDuplicateCheck) {
                // Create permission comes from the form content, while update and delete come from
                // the existing record. A missing source counts as false.
                val canCreateData = content?.userPermissions?.canCreateData ?: false
                val canUpdateData = formDataClone?.userPermissions?.canUpdateData ?: false
                val canDeleteData = formDataClone?.userPermissions?.canDeleteData ?: false
                formDataClone?.userPermissions = FormDataUserPermissions(
                    canDeleteData,
                    canCreateData,
                    canUpdateData
                )
                // A fresh uid and unsynced flag make the copy save as a new record instead of
                // overwriting the one it came from.
                formDataClone?.uid = UUID.randomUUID().toString()
                formDataClone?.isSynced = false
                this@FormDataViewModel.formDataWithContent?.savedRecord = false
            }

            // Only when offline and no record was passed in.
            if (!ConnectionState.getInstance().isOnline() && fdwc == null) {
                GlobalScope.async(Dispatchers.Main) {
                    syncFormDataWithContent(content, formDataClone)
                }
            }

            // Runs after the duplicate block, so a locked incident always ends with every
            // permission false, even on a duplicated record.
            if (isIncidentLocked && formDataClone != null) {
                val permissions = FormDataUserPermissions(
                    false,
                    false,
                    false
                )
                formDataClone.userPermissions = permissions
            }

            // A non-child record starts with no data record, so the cells come from the content
            // alone.
            this@FormDataViewModel.formDataWithContent = if (!isChildRecord) {
                FormDataWithContent(content, null, false, isDuplicateCheck)
            } else {
                FormDataWithContent(content, formDataClone, false, isDuplicateCheck)
            }

            // Built from the unmodified saved record, not the clone, so it keeps the state as
            // loaded.
            formDataWithContentOld = FormDataWithContent(content, alreadySavedFormData, false)
            this@FormDataViewModel.title = labels.translate(content?.title ?: "")

            formDataWithContentLiveData.postValue(
                this@FormDataViewModel.formDataWithContent?.asCellsArray(
                    isChildRecord
                )
            )
            formDataContentLiveData.postValue(this@FormDataViewModel.formDataWithContent)
        }
    }

    /**
     *  In this method we are getting the value of the control which is to be autopopulated.
     *  Then the value is then set to the Control and the result is returned using LiveData.
     */
    open fun refreshControlsonRecordCreation(cell: DapCell.Control): LiveData<Any?> {
        val controlLiveData = MutableLiveData<Any?>()
        if (cell.control.properties.autopopulate.value) {
            if (cell.control.properties.defaultValue.value != null && cell.control.properties.defaultValue.value.toString() != "") {
                var controlValue: Any? = null
                val formWithContent = formDataWithContent
                if (formWithContent != null && !formWithContent.savedRecord) {
                    viewModelScope.launch {
                        refreshControlsOnRecordCreationAsync(
                            cell,
                            this@FormDataViewModel,
                            controlValue,
                            formWithContent
                        )
                    }
                    controlLiveData.postValue(controlValue)
                }
            }
        }
        return controlLiveData
    }
}
