package com.quarivo.mobilepro.dap.ui.formdata

import di.ViewModelOwner
import di.inject

import android.media.MediaRecorder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.DapRepository
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapDependencyHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRelatedDocument
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.getControl
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.dap.ui.summery.ControlData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class FormDataViewModel(

) : ViewModel(), ViewModelOwner {

    private var requestParameterValue: Parameter? = null

    val repository: DapRepository by inject()

    private var formDataWithContent: FormDataWithContent? = null
    private val notifyAlertDialog = MutableLiveData<Any>()
    var parentFormUId: String? = null
        private set
    var mRecorder: MediaRecorder? = null
        private set
    var mFileName: String? = null
        private set
    var recording = 0
        private set

    fun getNotifyAlertDialog(): MutableLiveData<Any> {
        return notifyAlertDialog
    }

    fun getSaveButtonName():String{
        // This uses the first "btnSave" control with a non-empty label. It returns "" when there
        // is none or when the content is not loaded yet.
        return formDataWithContent?.content?.navigationControls?.find { it.defaultValue == "btnSave" && it.properties.label.value != "" }?.properties?.label?.value ?: ""
    }

    fun getRequestParameterValue(): Parameter? = requestParameterValue

    open fun getRecordSavedStatus(): Boolean? {
       return formDataWithContent?.savedRecord
    }

    open fun getStatusOfControl(changedCell: DapCell.Control): Boolean? {
        return formDataWithContent?.getControlStatus(changedCell)
    }

    fun getPdfButtonVisibleorNot():Boolean{
        formDataWithContent?.content?.navigationControls?.forEach { navcon->
            if(navcon.defaultValue == "btnExport"){
                if(navcon.properties.visible.value == true){
                    // Only the first "btnExport" control decides. A result of 1 or -1 shows the
                    // button, and 0 or any other result hides it.
                    if (findAccessActionsForExportButtonWithUid(navcon.uid)==1L){
                        return true
                    }
                    else if (findAccessActionsForExportButtonWithUid(navcon.uid)==0L){
                        return false
                    }
                    else if (findAccessActionsForExportButtonWithUid(navcon.uid)==-1L){
                        return true
                    }
                }
                // A hidden export control returns false here, without looking at any later
                // navigation controls.
                return false
            }
        }
       return false
    }

    open fun getStatusOfFieldUnMask(changedCell: DapCell.Control): Boolean? {
        return formDataWithContent?.getUnmaskStatus(changedCell)
    }
    open fun getStatusOfFieldUnMaskFileUpload(item: DapCell.FileControl): Boolean? {
        return formDataWithContent?.getUnmaskStatusFileUpload(item)
    }



    /**
     * The block launches on the IO dispatcher and is joined, so the list is complete before it is
     * returned. It comes back empty when no form content exists for the related form uid.
     */
    suspend fun getRelatedDocumentInfoAsArraySync(relatedRecordsColumnList: ArrayList<String>, relatedDocument: DapRelatedDocument): ArrayList<ControlData> {
        val controlDataList = arrayListOf<ControlData>()
        viewModelScope.launch(Dispatchers.IO) {
            val content = dapFormContentDao.getByFormUid(relatedDocument.formUid) ?: return@launch
            val formData = dapFormDataDao.getByUid(relatedDocument.documentUid)
            relatedRecordsColumnList.forEach {
                val control = getControl(content, it)
                if (control is DapControl) {
                    val value = formData?.values?.find { dapControlValue ->
                        dapControlValue.controlUid == it
                    }?.value
                    // A column with no stored value, or with no matching control, adds nothing.
                    // Deprecated controls are left out too, so the result can be shorter than the
                    // column list.
                    if (value != null) {
                        val controlData = getEmailCopyControlValue(control, value) as ControlData?
                        if (controlData != null && !control.isDeprecated)
                            controlDataList.add(controlData)
                    }
                }
            }
        }.join()
        return controlDataList
    }


    /**
     * Each call makes a new LiveData that gets exactly one value, posted from a background thread.
     * Observers see nothing until the lookup finishes.
     */
    fun getRelatedDocumentInfoAsArrayLiveData(columnUids: ArrayList<String>, info: DapRelatedDocument):LiveData<Any>{
        val liveData: MutableLiveData<Any> = MutableLiveData()
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                liveData.postValue(getRelatedDocumentInfoAsArraySync(columnUids, info))
            }
        }
      return liveData
    }

    fun getRelatedDocumentDisplayColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> {
        return formDataWithContent?.getRelatedDocumentDisplayColumns(cell) ?: arrayListOf()
    }

    fun getRelatedDocumentFormUid(cell: DapCell.RelatedDocumentsHeader): String {
        return formDataWithContent?.getRelatedDocumentFormUid(cell) ?: ""
    }

    fun getRelatedDocumentSearchColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> {
        return formDataWithContent?.getRelatedDocumentSearchColumns(cell) ?: arrayListOf()
    }

    fun getRecordIsAvaialableOrNotCheck(recorduid:String, onResult: (Boolean) -> Unit) {
        // This runs outside viewModelScope, so clearing the view model does not cancel it. The
        // callback is always invoked on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val recordEntity = dapFormDataDao.getByUid(recorduid)
            val recordAvailable = recordEntity != null
            CoroutineScope(Dispatchers.Main).launch {
                onResult(recordAvailable)
            }
        }
    }

    // Builds "<parent value>#<parent data source>" for the parent control of the dependency.
    open fun getParentHierarichyControls(type: String, displayField: String, dependecyHolder: DapDependencyHolder?, dapControlValueArray: ArrayList<Value>?, descriptionValue: Any?, isDAPNumber: Boolean):String{
        // This stays "" when there is no dependency holder, no loaded content, no matching parent
        // control or no parent sections.
        var fieldVal:String=""
        if (dependecyHolder != null) {
            val formDataWithContent = this.formDataWithContent
            if (formDataWithContent != null) {
                val controlPrevious = formDataWithContent.getControl(dependecyHolder.parentControlUid)
                if (controlPrevious is DapControl){
                    val parentSectionPrevious = formDataWithContent.getParentSection(dependecyHolder.parentControlUid)
                    val parentSection = formDataWithContent.getParentSection(dependecyHolder.childControlUid)
                    if (parentSectionPrevious!=null && parentSection!=null){
                        // A parent inside a repeater is used only when the child sits in that same
                        // repeater. Otherwise the result stays "".
                        if ((parentSectionPrevious.dataType=="Repeater" && parentSectionPrevious.uid==parentSection.uid) || parentSectionPrevious.dataType != "Repeater" ){
                            val repeaterSec = parentSectionPrevious.dataType == "Repeater"
                            val mydapControlValue = if (!repeaterSec)
                                formDataWithContent.getDapControlValue(dependecyHolder.parentControlUid)
                            else {
                                val list =
                                    formDataWithContent.anyAsRepeaterValue(formDataWithContent.getDapControlValue(
                                        parentSectionPrevious.uid).value)
                                (if (dependecyHolder.position?.let { list.size> it.toInt() } == true )
                                    list[dependecyHolder.position!!.toInt()].values else arrayListOf()).let {
                                    formDataWithContent.getDapControlValueFromRepeaterRecord(dependecyHolder.parentControlUid,
                                        it,
                                    )
                                }
                            }

                            mydapControlValue?.value

                            if (isDAPNumber){
                                // The value's string form loses one leading "[" and one trailing
                                // "]". For example, a list value [A, B] with data source "Src"
                                // gives "A, B#Src". A null data source leaves a trailing "#", and
                                // a null value becomes the text "null".
                                fieldVal = "${mydapControlValue?.value}".removePrefix("[").removeSuffix("]")?.plus("#${controlPrevious.properties.dataSource.value ?: ""}") ?: ""
                            }
                            else{
                                fieldVal = "${mydapControlValue?.value}".removePrefix("[").removeSuffix("]")?.plus("#${controlPrevious.properties.dataSource.value ?: ""}") ?: ""
                            }
                        }
                    }
                }
            }
        }
        return fieldVal
    }
}
