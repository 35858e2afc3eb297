package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.ViewModel
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import component.ViewModelOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.DateLabelFormatter

open class FormDataViewModel : ViewModel(), ViewModelOwner {

    private var formDataWithContent: FormDataWithContent? = null
    private suspend fun hasActionItem(): Boolean {
        val content: DapFormContent? = this.dapFormContentDao.getFormContent(this.formUid)
        var hasActionControl = false
        val sections = content?.sections
        if (sections != null) {
            sectionLoop@ for (section in sections) {
                for (dapControl in section.controls) {
                    // The match ignores case; null content or sections give false.
                    if ("MultipleActionItem".equals(dapControl.controlType, true)) {
                        hasActionControl = true
                        break@sectionLoop
                    }
                }
            }
        }
        return hasActionControl
    }

    private fun performFormulasAndActions(currentControl: DapControl, itemIndex: Int?) {
        if (currentControl.controlType == "Date" || currentControl.controlType == "Time" ||
            currentControl.controlType == "TextBox" || currentControl.controlType == "Numeric" ) {
                this.formDataWithContent?.content?.sections?.forEach { eachSection ->
                    eachSection.controls.forEach {
                        // A plain substring test, so any control whose default-value formula
                        // mentions this uid is recalculated.
                        if (it.properties.defaultValue.value.toString()
                                .contains(currentControl.uid)
                        )
                            this.formDataWithContent?.setupValueBasedonFormula(
                                it.properties.defaultValue.value.toString(),
                                it,
                                eachSection,
                                itemIndex
                            )
//                Also need to handle this case: {1289-5-1} - {1289-9-1}, except for the subform case
                    }
                }
        }
        // Set actions run for every control type, even when no formula was re-evaluated.
        performSetActions(itemIndex)
    }

    private fun performSetActions(itemIndex: Int?) {
        // Requires formDataWithContent and savedRecord to be non-null; the !! throws otherwise.
        if (this.formDataWithContent?.savedRecord!!) {
            this.formDataWithContent?.checkActions(itemIndex, true)
        } else {
            this.formDataWithContent?.checkActions(itemIndex)
        }
    }

    private fun removeRepeaterRecord(
        formDataWithContent: FormDataWithContent,
        predefined: Boolean,
        close: Boolean
    ) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                formDataWithContent.removeRecordWithUid(recordUid, predefined)
                val uid = formDataWithContent.record.record!!.reqLogUid
                // Predefined records match only top-level set actions under this log uid (no
                // parent record); other records match any set action whose parent record is this
                // uid.
                val areSetActionsConfigured = if (predefined) {
                    formDataWithContent
                        .setActionRecords
                        .any { (it.parentUid == uid && it.parentRecordUid == null) }
                } else {
                    formDataWithContent
                        .setActionRecords
                        .any { (it.parentRecordUid == uid) }
                }
                // The set-action script runs after removeRecordWithUid but before deleteRecord, so
                // it sees the record already removed from the form but not yet deleted.
                if (areSetActionsConfigured)
                    this@FormDataViewModel.scriptHandler.executeSetActionScript(formDataWithContent)
                formDataWithContent.deleteRecord(recordUid, predefined)
                if (predefined)
                    formDataWithContent.populateCurrentRecordData()

                // postValue is used because this runs on an IO thread, not the main thread.
                if (close) _closeState.postValue(recordUid)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun roundOffValueByConfiguration(currentControl: DapControl?, cellValue: Any?): String? {
        // Only Decimal values containing a dot are rounded; "12" passes through unchanged, and
        // null stays null.
        return if (currentControl?.dataType == "Decimal" && cellValue != null && cellValue != "" && cellValue.toString().contains(".")) {
            DateLabelFormatter.roundOff(cellValue.toString())
        } else {
            cellValue?.toString()
        }
    }
}
