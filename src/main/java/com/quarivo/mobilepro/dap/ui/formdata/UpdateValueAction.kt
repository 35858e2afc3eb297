/*
 * Applies a changed value to a form cell, then runs the follow-up checks that depend on it:
 * autopopulate, resets of dependent fields, other controls that refer to the cell, and actions.
 * The view model's cell list is republished only when one of those checks reports an effect, and
 * result becomes true only when the value itself changed.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.MutableLiveData
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell

class UpdateValueAction(private val content: FormDataWithContent, private val cell: DapCell.Control, private val changedValue: Boolean, private val model : FormDataViewModel, private val result : MutableLiveData<Boolean>) {
    /**
     * Assigns LiveData values directly, so it has to run on the main thread.
     */
    suspend operator fun invoke() {
        val needRowupdate: Boolean
        var isValueChanged = content.checkAndChangeValueWithResult(cell, changedValue)
        if(isValueChanged) {
            // The modified flag is set only for a saved record, only when changedValue is true,
            // and only when the parent section is not a Repeater; a null parent section counts as
            // not a Repeater.
            if(model.formDataWithContent?.savedRecord == true && changedValue == true) {
                val control = content.getParentSection(cell.control.uid)
                if(control?.dataType != "Repeater") {
                    if (isValueChanged) cell.control.modified = true
                }
            }
        }

        // Runs even when the value did not change.
        content.checkifCellhasAccessKeys(cell)
        // Each check from here to isCellAffected is skipped and counts as false when the value is
        // unchanged.
        needRowupdate = if(isValueChanged == false) false else model.checkAutoPopulate(cell.control, cell.position, true)
        val contollerNeedsUpdate: Boolean = if(isValueChanged == true) model.checkAndResetDependentFields(cell) else false
        val controlResetByOther: Boolean = if(isValueChanged == true) content.checkifUidAvailableinOtherContolrs(cell) else false
        val isCellAffected: Boolean = if(isValueChanged == true) content.checkActionsValueUpdate(cell.control.uid, cell.position) else false
        // Runs on every call, whether or not the value changed.
        content.checkActionsWithoutSet()
        if (needRowupdate || isCellAffected || contollerNeedsUpdate || controlResetByOther) {
             // Excess values are removed before the cells are rebuilt and pushed to the view
             // model.
             content.removeExcessValues()
             model.formDataWithContentLiveData.value = content.asCellsArray()
        }
        // An unchanged value leaves result as it was instead of setting it to false.
        if(isValueChanged) result.value = isValueChanged
    }
}
