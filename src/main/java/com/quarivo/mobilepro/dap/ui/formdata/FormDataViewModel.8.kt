package com.quarivo.mobilepro.dap.ui.formdata

import di.ViewModelOwner

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quarivo.mobilepro.dap.FileRepository
import com.quarivo.mobilepro.dap.store.DapRepository
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell

import preferences.Preferences
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

open class FormDataViewModel : ViewModel(), ViewModelOwner {
    var formDataWithContent: FormDataWithContent? = null
    val formDataWithContentLiveData = MutableLiveData<ArrayList<DapCell>>()
    private var validFieldFlag = false
    private val hashMap = HashMap<String, Boolean>()
    lateinit var uid: String
        private set

    private fun setDataCreationToOtherLinkedForm(isLinkedForm: Boolean, formDataForMobile: DapFormData?, formDataWithContent: FormDataWithContent) {
        if(isLinkedForm){
            // Nothing changes unless the "LinkedFormUID" preference is non-empty and
            // formDataForMobile is non-null.
            if(Preferences.getInstance().getString("LinkedFormUID").isNullOrEmpty() || formDataForMobile == null) return
            formDataForMobile.formUid = Preferences.getInstance().getString("LinkedFormUID").toString()
            // The uid comes from the formDataWithContent property, not the parameter, and becomes
            // "null" when it is absent.
            formDataForMobile.uid = this.formDataWithContent?.data?.uid.toString()
            formDataWithContent.savedRecord = false
        }
    }

    private fun setValuesInRepeaterAutoPopulateFields(section: DapSection, controlUid: String,
                                                      dapControlValue: DapControlValue, rowIndex: Int?) {
        val dapControlValueObject = formDataWithContent?.getDapControlValue(section.uid)
        val repeaterValue = formDataWithContent?.anyAsRepeaterValue(dapControlValueObject?.value)
        // The !! throws when repeaterValue is null, for example when formDataWithContent is null.
        formDataWithContent?.setDapControlValueInRepeater(controlUid, dapControlValue, repeaterValue!!, rowIndex, section.uid)
    }

    // A struck-out value is returned as stored; any other value goes through getControlValue.
    private suspend fun strikeOutContentForSystemCustom(
        dapRepository: DapRepository, rowIndex: Int, parentUid: String, uid: String,
        parentControlUid: String, isRepeater: Boolean, controlUid: String
    ): String {
        var recordValue: String
        val value = if(isRepeater) {
            if (dapRepository.isStrikeOutForPosition(rowIndex, parentUid, uid)) {
                recordValue = dapRepository.getValueForPosition(rowIndex, parentUid, parentControlUid) ?: ""
                recordValue
            }
            else {
                recordValue = dapRepository.getValueForPosition(rowIndex, parentUid, parentControlUid) ?: ""
                getControlValue(recordValue)
            }
        }
        else{
            if (dapRepository.isStrikeOutForUid(controlUid, parentUid, uid)) {
                recordValue = dapRepository.getValueForUid(controlUid, parentUid, parentControlUid) ?: ""
                recordValue
            }
            else {
                recordValue = dapRepository.getValueForUid(controlUid, parentUid, parentControlUid) ?: ""
                getControlValue(recordValue)
            }
        }

        return value
    }

    private fun validateControlFieldForRepeater(control: DapControl, sectionUid: String): Deferred<Boolean> {
        // This runs on Dispatchers.Default in a new scope that is not tied to viewModelScope, so
        // clearing the ViewModel does not cancel it. It writes the shared validFieldFlag.
        return CoroutineScope(Dispatchers.Default).async{
            val dapControlValueObject = formDataWithContent?.getDapControlValue(sectionUid)
            val repeaterValue = formDataWithContent?.anyAsRepeaterValue(dapControlValueObject?.value)
            repeaterValue?.forEach { repeaterRecord ->
                repeaterRecord.values?.forEach {
                    if (it.controlUid == control.uid) {
                        val value = it.value.toString()
                        // A null value becomes the text "null" through toString. "-1" for Time and
                        // "[]" for the list-type controls also count as empty.
                        if (value.isNullOrBlank() || value == "null" ||
                            (control.controlType == "Time" && value == "-1") ||
                            (control.controlType == "MultiAutoComplete" && value == "[]") ||
                            (control.controlType == "MultipleChoice" && value == "[]") ||
                            (control.controlType == "Segmented" && value == "[]") ||
                            (control.controlType == "RelatedDocuments" && value == "[]") ||
                            (control.controlType == "MultipleActionItem" && value == "[]")||
                            (control.controlType == "FileUpload" && value == "[]")) {
                            validFieldFlag = false
                        }
                        else {
                            hashMap[repeaterRecord.uid.toString()] = true
                        }
                    }
                }
            }
            // The result comes from hashMap, not from the flag set inside the loop: it is true
            // when no entry maps to false. The loop only ever adds true entries, and hashMap is a
            // field, so entries from earlier calls still count.
            val map = hashMap.filter { !it.value }
            validFieldFlag = map.isEmpty()
            return@async validFieldFlag
        }
    }

    internal fun validateControlFieldForSection(control: DapControl): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async{
            try {
                val dapControlValueObject = formDataWithContent?.getDapControlValue(control.uid)
                // toString on a missing value gives "null", which is why the check below compares
                // against that text.
                val value = dapControlValueObject?.value.toString()
                if (value.isNullOrBlank() || value == "null" ||
                    (control.controlType == "Time" && value == "-1") ||
                    (control.controlType == "MultiAutoComplete" && value == "[]") ||
                    (control.controlType == "MultipleChoice" && value == "[]") ||
                    (control.controlType.equals("Segmented") && value.equals("[]")) ||
                    (control.controlType == "RelatedDocuments" && value == "[]") ||
                    (control.controlType == "MultipleActionItem" && value == "[]")||
                    (control.controlType == "FileUpload" && value == "[]")) {
                    validFieldFlag = false
                }
                else {
                    validFieldFlag = true
                }
            }
            catch (e:Exception){
                e.printStackTrace()
            }

            // If an exception was caught, the flag left by the previous validation is returned
            // unchanged.
            return@async  validFieldFlag
        }
    }

    fun addFilesToSection(sectionUid: String, filePath: String, extension: String) {
        viewModelScope.launch(Dispatchers.IO) {
            formDataWithContent?.addFileFromGalleryOrCameraToSection(sectionUid, extension)
                ?.let { dapFileInfo ->
                    fileRepository.copyFile(dapFileInfo, filePath)
                    // The file is registered under uid followed by type, so it is added when the
                    // document is saved.
                    formDataWithContent?.addFilenameForAddWhenDocumentSaved(
                        dapFileInfo.uid + dapFileInfo.type,
                        dapFileInfo
                    )
                }
            // postValue is used because this runs on an IO thread. It posts even when no file was
            // added.
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    fun addImageFromCameraToRepeaterRecord(repeaterUid: String, position: Int, filePath: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The extension is always ".jpg", whatever file is at filePath.
            formDataWithContent?.addImageFromGalleryOrCameraToRepeaterRecord(repeaterUid, position, ".jpg")
                ?.let { dapFileInfo ->
                    fileRepository.copyFile(dapFileInfo, filePath)
                    formDataWithContent?.addFilenameForAddWhenDocumentSaved(
                        dapFileInfo.uid + dapFileInfo.type,
                        dapFileInfo
                    )
                }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }
}
