package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.getControl
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import component.ViewModelOwner
import repository.FieldMappingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FormDataViewModel : ViewModel(), ViewModelOwner {

    /** Wrapper object containing additional formData properties. */
    var formDataWithContent: FormDataWithContent? = null

    /** Local cell representation which container live data */
    val formDataWithContentLiveData: MutableLiveData<java.util.ArrayList<DapCell>> = MutableLiveData()

    /** Add a new sound record into the repeater record and refresh the cell list. */
    fun addSoundRecordToRepeaterRecord(repeaterUid: String, position: Int) {
        viewModelScope.launch(Dispatchers.Default) {
            val newFileInfo = formDataWithContent?.addSoundRecordToRepeaterRecord(repeaterUid, position)
            if (newFileInfo != null) {

                // Save the file info and register it to be added when the document is saved.
                fileRepository.saveFileInfo(newFileInfo)
                // The file name is the uid followed directly by the type, with no separator added.
                formDataWithContent?.addFilenameForAddWhenDocumentSaved(fileName = "${newFileInfo.uid}${newFileInfo.type}", newFileInfo = newFileInfo)
            }

            // Cells are reposted even when no file info came back. postValue is used because this
            // runs off the main thread.
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /** Add a new sound record into the section and refresh the cell list. */
    fun addSoundRecordToSection(sectionUid: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val newFileInfo = formDataWithContent?.addSoundRecordToSection(sectionUid)
            if (newFileInfo != null) {
                fileRepository.saveFileInfo(newFileInfo)
                formDataWithContent?.addFilenameForAddWhenDocumentSaved(fileName = "${newFileInfo.uid}${newFileInfo.type}", newFileInfo = newFileInfo)
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /** Update control value in Dashboard Action ITem Cases */
    fun changeActionItemsValues(actionItem: CalendarActionItemEntity) {
        val currentControl = formDataWithContent?.getControl(actionItem.ControlUID.toString())
        //Update value
        var currentControlValue = formDataWithContent?.getDapControlValue(actionItem.ControlUID.toString())
        val valuesList = formDataWithContent?.anyAsMultipleActionItemValueWithEmptyControls(currentControlValue?.value)
        // The value is appended and the cells reposted only when EntityId is not already in the
        // list, so repeated calls with the same item add nothing.
        if(valuesList?.filter {
                it == actionItem.EntityId
        }.isNullOrEmpty()){
            valuesList!!.add(actionItem?.EntityId.toString())
            if(currentControl is DapControl){
                val section = formDataWithContent?.getParentSection(actionItem.ControlUID.toString())
                formDataWithContent?.setDapControlValue(actionItem.ControlUID.toString(), DapControlValue(controlUid = actionItem.ControlUID.toString(), value = valuesList, dataType = currentControl.dataType))
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /** Update DapControl value and update UI cell live data with the new dap control value */
    fun changeValueBasedOnControlUid(changedControlId: String, value: java.util.ArrayList<String>?, rowIndex: Int) {
        // The whole list is stored as Ints when its first element parses as a number. An empty
        // list throws in get(0), which is caught here, so it keeps its String values.
        var isSoundRecording = false
        try{
            value?.get(0)?.toDouble()
            isSoundRecording = true
        }catch (e:Exception){

        }

        val valueIntContent = java.util.ArrayList<Int>()
        if(isSoundRecording){
            value?.forEach {
                valueIntContent.add(Integer.parseInt(it))
            }
        }

        val currentControl = formDataWithContent?.getControl(changedControlId)

        if (currentControl is DapControl) {
            val section = formDataWithContent?.getParentSection(changedControlId)
            // A rowIndex of -1 means no repeater row, so even a control inside a Repeater section
            // is then written directly rather than into a row.
            if (section?.dataType == "Repeater" && rowIndex != -1) {

                // get current repeater from the repeater section.
                val repeater = formDataWithContent?.anyAsRepeaterValue(formDataWithContent?.getDapControlValue(section.uid)?.value)

                if(isSoundRecording){
                    formDataWithContent?.setDapControlValueInRepeater(changedControlId, DapControlValue(controlUid = changedControlId, value = valueIntContent, dataType = currentControl.dataType), repeater!!, rowIndex, sectionUid = section.uid)
                }else{
                    // Update record and repeater
                    formDataWithContent?.setDapControlValueInRepeater(changedControlId, DapControlValue(controlUid = changedControlId, value = value, dataType = currentControl.dataType), repeater!!, rowIndex, sectionUid = section.uid)
                }

            } else {
                if(isSoundRecording){
                    formDataWithContent?.setDapControlValue(changedControlId, DapControlValue(controlUid = changedControlId, value = valueIntContent, dataType = currentControl.dataType))
                }else {
                    formDataWithContent?.setDapControlValue(changedControlId, DapControlValue(controlUid = changedControlId, value = value, dataType = currentControl.dataType))
                }
            }
            // Cells are reposted only when the uid resolves to a DapControl. Other controls are
            // left unchanged and trigger no refresh.
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    fun checkIfValueInControlIsChanged(cell: DapCell.Control, tempValue: String): Boolean{
        // Returns true when the stored value's string form equals tempValue.
        if(cell.value.value.toString().equals(tempValue)){
            return true
        }else{
            return false
        }
    }

    fun checkMaskedControlIsAvaialbleOrNot(formUid: String, values: java.util.ArrayList<String>?): LiveData<Boolean> {
        val liveData: MutableLiveData<Boolean> = MutableLiveData()
        // This runs on the IO dispatcher because it reads form content through the DAO. The result
        // arrives later through the returned LiveData, not by the time this method returns.
        viewModelScope.launch(Dispatchers.IO) {
            val form = dapFormContentDao.getFormContent(formUid)
            var unmaskedCount = 0
            if (values != null) {
                // Stop at the first masked control.
                for (controlUid in values) {
                    val control = form?.getControl(controlUid)
                    if (control is DapControl) {
                        if(control.properties.mask.value!!){
                            unmaskedCount++
                            break
                        }
                    }
                }
            }
            // The counter stops at 1 because the loop breaks on the first control with mask set.
            // The result is therefore true when any listed control is masked.
            if(unmaskedCount > 0){
                liveData.postValue(true)
            }else{
                liveData.postValue(false)
            }
        }
        return liveData
    }

    /** Check if any form cell is tick marked to mask record  */
    open fun checkMaskingControlsAreAvaialbleOrNot(cellList: java.util.ArrayList<DapCell>): Boolean{
        val maskedList = cellList.filter {
            if(it is DapCell.Control){
                if(it.control?.properties?.mask?.value == true){
                    return@filter true
                }
            }
            return@filter false
        }!!

        if(maskedList.size > 0){
            return true
        }else{
            return false
        }
    }

    /** Helper function to get the number of masked controls in form layout view */
    open fun checkMaskingControlsAreAvaialbleOrNotCount(cellList: java.util.ArrayList<DapCell>): Int{
        val maskedList = cellList.filter {
            // This applies the same filter as the Boolean check above but returns the count. For
            // example, 2 masked controls among 10 cells gives 2.
            if(it is DapCell.Control && it.control?.properties?.mask?.value == true){
                return@filter true
            }
            return@filter false
        }!!

        return maskedList.size
    }

    fun checkMaxRepitionsForRepeater(repeaterUid: String): Boolean {
        val repeaterObj = formDataWithContent?.getControl(repeaterUid)
        if (repeaterObj is DapSection) {
            val currentRepeaterValue = formDataWithContent?.getDapControlValue(repeaterUid)?.value
            val currentRepeaters = formDataWithContent?.anyAsRepeaterValue(currentRepeaterValue)

            // A maximum of 0 or null means unlimited, so Integer.MAX_VALUE is used.
            val maxRepetition = if (repeaterObj.properties.maxNumOfRepetitions.value?.toInt() == 0 || repeaterObj.properties.maxNumOfRepetitions.value == null) {
                Integer.MAX_VALUE
            } else {
                repeaterObj.properties.maxNumOfRepetitions.value?.toInt()
            }

            if (maxRepetition != null) {
                // The check uses <=, so with a maximum of 3 and 3 existing rows this still returns
                // true. A negative maximum always returns false.
                if (currentRepeaters?.size!! <= maxRepetition && maxRepetition > 0) {
                    return true
                }
            }
        }
        return false
    }

    fun checkUpdateNullsToSystemIdforaDuplicateRecord(controlUid: String?, control: DapControl) {
        if(controlUid!= null && formDataWithContent!=null){
            // The control's value is cleared to null, and its data type is kept.
            formDataWithContent?.setDapControlValue(controlUid, DapControlValue(controlUid = controlUid, value = null, dataType = control.dataType))
        }
    }

    open fun checkUpdatePermission(): Boolean{
        // A record that has not been saved yet is always treated as updatable. A saved one defers
        // to the user's canUpdateData permission.
        return if (formDataWithContent != null && formDataWithContent?.savedRecord!!) {
            formDataWithContent!!.data?.userPermissions?.canUpdateData!!
        } else {
            true
        }
    }

    open fun checkifDAPModulePermission(recordItemId: Int): Boolean{
        // Returns true only when a field mapping exists for this record item id.
        return FieldMappingRepository.getInstance().findById(recordItemId.toLong()) != null
    }

    /** Cleans up the temporary file directory. */
    open suspend fun cleanupTmpFileDirectory() {
    }

    fun clearControls(list: java.util.ArrayList<DapControl>, cell: DapCell.Control) {
        formDataWithContent?.clearAllDependentControls(list, cell)
    }

    fun clearFromDataWithContent(){
        // Drops the form data, so later calls through the ?. chains do nothing until it is set
        // again.
        formDataWithContent = null
    }

}
