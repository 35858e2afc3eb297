package com.quarivo.mobilepro.dap.ui.formdata

import W5.a0_2
import android.media.MediaRecorder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlIdentifier
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import com.quarivo.mobilepro.data.calendar.OrphanActionItemEntity
import common.ViewModelOwner
import formlist.ListViewModel
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import logging.AppLogger
import search.CalendarSearchRepository
import storage.CalendarRepository

open class FormDataViewModel : ViewModel(), ViewModelOwner {

    var formDataWithContent: FormDataWithContent? = null
    var formDataWithContentOld: FormDataWithContent? = null
    var lastEditedRepeaterPosition: Int? = null
    var lastEditedControlIdentifier: ControlIdentifier? = null
    /**
     * Held weakly, so this ViewModel does not keep the list model alive.
     */
    var listViewModel: WeakReference<ListViewModel>? = null
    var isRelatedDataAddClickbtn: Boolean = false
    var recording: Int = 0
    var mRecorder: MediaRecorder? = null
    lateinit var mFileName: String
    var requestParameterValue: Parameter? = null
    var hasActionItems: Boolean? = null

    lateinit var parentFormUId: String

    lateinit var title: String

    fun setFormUid(value: String) {
        // Logs and returns when no list model is set or its referent has been collected.
        val listViewModel = listViewModel ?: run {
            AppLogger.logError("Set formUid failed to receive listModel")
            return
        }
        listViewModel.get()?.setFormUid(value) ?: run {
            AppLogger.logError("Set formUid failed to receive listModel")
        }
    }


    fun updateCalendarActioItems(isForNewRecord: Boolean) {
        var calenderSearchRepository = CalendarSearchRepository.getInstance()
        // A missing uid is passed on as the text "null" by toString().
        calenderSearchRepository.getCalendarActionItems(
            formDataWithContent?.data?.uid.toString()
        ).also { actionItems ->

            val calendarActionItemEntityList: MutableList<CalendarActionItemEntity> =
                mutableListOf()
            actionItems.forEach {

                // Orphan action items are cleared only when an existing record is updated; with no
                // action items the loop never runs and nothing is cleared.
                if (!isForNewRecord) {
                    CalendarRepository.getInstance().executeStatement(OrphanActionItemEntity.clearStatement)
                }

                // Only items flagged as new are stored, and both flags are reset to false before
                // the insert.
                if (it.NewActionItem == true) {
                    it.NewActionItem = false
                    if (it.NewDapRecord == true)
                        it.NewDapRecord = false

                    calendarActionItemEntityList.add(it)
                }
            }

            CalendarRepository.getInstance().insertActionsItemList(calendarActionItemEntityList)

        }
    }


    open fun updateValue(cell: DapCell.Control, onAction: Boolean): LiveData<Resource<Boolean>> {
        // Only text-entry controls record the last edited control and position; any other type
        // clears both, so they never point at an earlier text cell.
        if (arrayOf("TextBox", "Numeric", "TextArea").contains(cell.control.controlType)) {
            lastEditedControlIdentifier = ControlIdentifier(cell.control.uid, cell.repeaterUid)
            lastEditedRepeaterPosition = cell.position
        } else {
            lastEditedControlIdentifier = null
            lastEditedRepeaterPosition = null
        }

        // The LiveData is returned at once and gets no value at all when formDataWithContent is
        // null.
        return MutableLiveData<Resource<Boolean>>().also {
            formDataWithContent?.let { formData ->
                formData.clearValidationErrors(cell)
                viewModelScope.launch {

                    // Masking runs only after a successful update; on failure the form's
                    // validation result is posted instead.
                    if (formData.updateValue(cell, onAction)) {

                        updateValueForMasking(cell, onAction)
                        it.postValue(Resource.success(true))
                    } else {
                        it.postValue(formData.validationResult)
                    }


                }
            }
        }
    }

    open fun updateValueForMasking(
        changedCell: DapCell.Control,
        onAction: Boolean
    ) {
        formDataWithContent?.let { formData ->
            formData.setMaskingUpdateControlValue(changedCell)
        }
    }

    open fun updateValueForMaskingFileUpload(
        changedCell: DapCell.FileControl
    ) {
        formDataWithContent?.let { formData ->
            formData.setDapControlValueForFileUpload(changedCell)
        }
    }

    // Validates the given cells on a background scope.
    open fun validateSection(
        cellList: ArrayList<DapCell>,
        activity: androidx.fragment.app.u_2?,
        isSubmitting: Boolean,
        parentFormUId: String
    ): Deferred<Boolean> =
        CoroutineScope(a0_2.b()).async {
            // Missing form data counts as a failed validation.
            formDataWithContent?.validateSection(cellList, parentFormUId) ?: false
        }

    companion object
}
