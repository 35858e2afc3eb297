package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.data.common.FieldMappings
import component.ViewModelOwner
import fieldmapping.FieldMappingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

open class FormDataViewModel() : ViewModel(), ViewModelOwner {
    var formDataWithContent : FormDataWithContent? = null
    val formDataWithContentLiveData : MutableLiveData<ArrayList<Any>?> = MutableLiveData()

    fun addImageFromGalleryToSection(sectionUid: String, filePath : String){

        // Main dispatcher is required because LiveData.value may only be set on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            val file = formDataWithContent?.addImageFromGalleryOrCameraToSection(sectionUid)

            //Save the file
            file?.let {
                fileRepository.saveFile(file, filePath)

                // The key is the file uid followed directly by its type, with no separator.
                formDataWithContent?.addFilenameForAddWhenDocumentSaved(it.uid + file.type, it)
            }

            // Cells are republished even when no file was added; a null formDataWithContent posts
            // null.
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()

        }
    }

    fun addImageFromCameraToSection(sectionUid: String, filePath : String){

        viewModelScope.launch(Dispatchers.Main) {

            val file = formDataWithContent?.addImageFromGalleryOrCameraToSection(sectionUid)

            //Save the file
            file?.let {
                fileRepository.saveFile(file, filePath)

                formDataWithContent?.addFilenameForAddWhenDocumentSaved(it.uid + file.type, it)
            }

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()

        }

    }

    fun addImageFromGalleryToRepeaterRecord(
        repeaterUid: String,
        position : Int,
        filePath : String,
        extension : String
    ) {

        viewModelScope.launch(Dispatchers.Main) {

            val file = formDataWithContent?.addImageFromGalleryOrCameraToRepeaterRecord(repeaterUid, position, extension)

            //Save the file
            file?.let {
                fileRepository.saveFile(file, filePath)

                formDataWithContent?.addFilenameForAddWhenDocumentSaved(it.uid + file.type, it)
            }

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()

        }

    }

    fun addRecordToRepeater(repeaterUid : String){

        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.addRecordToRepeater(controlUid = repeaterUid)
            // Defaults and auto-populate run before the cells are rebuilt, so the new record
            // appears already filled.
            checkIfRepeaterHasaDefaultValueAndCheckAutoPopulate(repeaterUid)

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray(hideTabsWithEmptyValues = true, updateView = true)
        }
    }

    fun addRelatedDocumentsToControl(holder: Parameter.RelatedDataResponseHolder) {

        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.addRelatedDocumentsToControl(holder)

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun addRelatedDocumentsToControlthroughAnotherForm(
        controlUid : String,
        formUid : String,
        RecordUid : String,
        repeaterUID : String?,
        repeaterRecord : Int?

    ) {
        viewModelScope.launch(Dispatchers.Main) {

            formDataWithContent?.addRelatedDocumentsToControlAnotherForm(controlUid, formUid, RecordUid, repeaterUID, repeaterRecord)

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun addNewData(recordUid : String, getIMSInvestigation: FieldMappings, typeList: List<Int>) {
        // Runs in GlobalScope rather than viewModelScope, so this work is not cancelled when the
        // view model is cleared, and the returned Deferred is discarded.
        GlobalScope.async {
            val formData = dapFormDataDao.getDapFormData(recordUid)
            if(formData !=null) {
                formData.values?.let { formDataValueList ->
                    formDataValueList.forEach {
                        val incidentTypeMapping =  FieldMappingRepository.getInstance().getDetails(getIMSInvestigation.EntityId, "IncidentTypes")
                        var incidentTypes: List<Int> = arrayListOf()

                        // preventing duplicated value in Incident Type
                        typeList.forEach { ele->
                            if(incidentTypes.contains(ele)){
                                //skip
                            }else {
                                // Each new element replaces incidentTypes with a fresh copy, so a
                                // list already assigned to an earlier value is never altered
                                // afterwards.
                                val curList: ArrayList<Int> = arrayListOf()
                                curList.addAll(incidentTypes)
                                curList.add(ele)
                                incidentTypes = curList
                            }
                        }

                        // Only the value whose control matches the mapped IncidentTypes field
                        // receives the list; a null mapping compares the uid against null.
                        if(it.controlUid == incidentTypeMapping?.FormFieldUID){
                            it.value = incidentTypes
                        }
                    }
                }
                // Written whenever the record exists, even if it has no values.
                dapFormDataDao.updateFormData(formData)
            }

        }
    }
}
