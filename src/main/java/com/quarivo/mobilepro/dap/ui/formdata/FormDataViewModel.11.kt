package com.quarivo.mobilepro.dap.ui.formdata

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.EditedFileHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.outbox.BatchStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxBatch
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxEntity
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxExclusionStrategy
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import component.ViewModelOwner
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preferences.AppPreferences
import timber.log.Timber

open class FormDataViewModel constructor(application: Application) : AndroidViewModel(application), ViewModelOwner {

    val formDataWithContentLiveData = MutableLiveData<Array<DapCell>?>()
    var formDataWithContent: FormDataWithContent? = null

    /**
     * Queues the record for upload as one batch holding one FormData entity, then stores a cloned
     * copy of the record with deleted repeater rows removed. Throws if content.data is null.
     */
    suspend fun createBatch(content: FormDataWithContent, saveAsNew: Boolean, controlsValues: ArrayList<DapControlValue>, isDapSave: Boolean, isSyncingNow: Boolean) {
        val batch = DapOutboxBatch()

        batch.uid = UUID.randomUUID().toString()
        // A missing user or location Id becomes 0, and the Long is narrowed to Int.
        batch.userId = (userInfo.Id ?: 0L).toInt()
        batch.locationId = (locationInfo.Id ?: 0L).toInt()
        batch.batchStatus = BatchStatus.ReadyToUpload
        batch.uname = userInfo?.Username
        // A null password is sent as an empty string. The stored value is decrypted under the
        // "LastPassword" key.
        batch.upass = if (userInfo?.Password != null) {
            AppPreferences.getInstance().getDecrypted(userInfo?.Password, "LastPassword")
        } else {
            ""
        }
        batch.authToken = AppPreferences.getInstance().getString("auth_token")

        val entity = DapOutboxEntity()

        val formDataWithFilteredValues = content.removeExcessValuesForOutbox(controlsValues)

        entity.uid = UUID.randomUUID().toString()
        entity.entityType = "FormData"
        // A record saved as new is sent as an ADD action
        if (saveAsNew) {
            content.savedRecord = false
        }
        // The action is chosen after saveAsNew has cleared savedRecord, so a new save always
        // becomes ADD.
        entity.action = if (content.savedRecord) OutboxAction.UPDATE else OutboxAction.ADD
        entity.originalEntityId = content.data!!.uid
        entity.batchId = batch.uid
        entity.formId = content.data!!.formUid
        entity.locationId = (locationInfo.Id ?: 0L).toInt()
        entity.savedBySystem = isSyncingNow
        // Only the filtered values are serialized, and fields matched by the outbox exclusion
        // strategy are left out of the JSON.
        entity.entityJSON = gson.newBuilder().addSerializationExclusionStrategy(DapOutboxExclusionStrategy()).create().toJson(formDataWithFilteredValues)
        // The entity never carries the DAP-save flag; it is kept on the batch instead.
        entity.isDapSave = false

        batch.isDapSave = isDapSave
        batch.recordUid = content.data!!.uid
        Timber.d("JSON to outbox: ${entity.entityJSON}")

        // The batch goes in first because the entity refers to it through batchId.
        dapOutboxDao.insertBatch(batch)
        dapOutboxDao.insertEntity(entity)

        // This is null when no stored record matches, and then the update below is skipped.
        val clonedDapFormData = dapFormDataDao.getFormDataByUid(dataUid)?.let { dapFormData ->
            dapFormDataDao.cloneFormData(dapFormData)
        }

        val clonedFormDataWithContent = FormDataWithContent(dapFormContentDao.getFormContentByUid(formUid), clonedDapFormData, true)

        clonedDapFormData?.values = clonedFormDataWithContent.removeDeletedRepeaterRecords(true) as ArrayList<DapControlValue>

        clonedDapFormData?.let { dapFormData ->
            dapFormDataDao.updateFormData(dapFormData)
        }
    }

    fun deleteFile(fileCell: DapCell.FileControl, isDuplicateData: Boolean) {
        // Main is used because LiveData.value must be set on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.deleteFile(fileCell)
            fileCell.value.let { fileHolder ->
                formDataWithContent?.addFilenameForDeleteWhenDocumentSaved("${fileHolder.uid}${fileHolder.type}", fileHolder, isDuplicateData)
            }
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun editActionItem(
        controlUid: String,
        indexInRepeater: Int,
        data: ArrayList<DapControlValue>,
        changedFiles: Map<String, EditedFileHolder>,
        actionItemUid: String
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.modifiedFiles?.putAll(changedFiles)
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun deleteActionItem(aiCell: DapCell.ActionItemCard) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun deleteRelatedDocument(rdCell: DapCell.RelatedDocumentCard) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.deleteRelatedDocument(rdCell)
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun deleteRecordInRepeater(repeaterUid: String, position: Int) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.deleteRecordInRepeater(repeaterUid, position)
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun disableFormDataWithContent(formUid: String, enable: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            dapFormContentDao.getFormContentByUid(formUid)?.let { formContent ->
                formContent.sections?.forEach {
                    it.controls.forEach {
                        // Controls end up with enabled set to the inverse of enable, so passing
                        // true disables them.
                        it.properties.enabled.value = !enable
                    }
                }
            }
        }
    }
}
