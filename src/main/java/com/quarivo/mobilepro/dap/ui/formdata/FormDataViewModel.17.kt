package com.quarivo.mobilepro.dap.ui.formdata

import I6.a
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryDapOutboxResponse
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class FormDataViewModel : ViewModel(), a {

  /**
   * LiveData to hold the form data content
   */
  val formDataWithContentLiveData = MutableLiveData<ArrayList<DapCell>?>()

  var formDataWithContent: FormDataWithContent? = null

  val uid: String

  fun refreshScreenAfterImageUpload(binaryDapOutboxResponse: BinaryDapOutboxResponse) {
    viewModelScope.launch(Dispatchers.Main) {
      try {
        val data = formDataWithContent?.data
        val any = data?.values?.find { it.controlUid == binaryDapOutboxResponse.controlUid }
        // Proceeds only when a control matching the uploaded file's controlUid was found and its
        // value is non-null.
        if (any?.value != null || any?.value != "" && any?.value is ArrayList<*>) {
          val dapFileInfoValue = formDataWithContent?.anyAsDapFileInfoValue(any.value)
          val dapFileInfo = dapFileInfoValue?.find { it.uid == binaryDapOutboxResponse.fileUid }

          // Every file entry whose uid matches the uploaded file gets the server-assigned fileId,
          // stored as a string.
          dapFileInfoValue?.filter {
            it.uid == dapFileInfo?.uid
          }?.forEach {
            it.fileId = binaryDapOutboxResponse.fileId.toString()
          }

          // the control's entry is swapped for the updated value, all other entries are kept
          val newValuesList: ArrayList<DapControlValue?> = arrayListOf()
          // any was found in data.values, so data cannot be null here.
          data!!.values?.forEach {
            if (it != null && it.controlUid != null && it.controlUid === any.controlUid) {
              newValuesList.add(any)
            } else
              newValuesList.add(it)
          }

          data.values = newValuesList

          formDataWithContent?.data = data

          // postValue can be called from any thread; observers receive only the most recent value
          // if several posts land before delivery.
          formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private var count = 0

  /**
   * Counts calls to removeAllMaskingControlValues; the coroutine does its work only while this
   * still reads 1, so later calls increment it and change nothing.
   */
  private var count1 = 0
  open fun removeAllMaskingControlValues(cellList: ArrayList<DapCell>, isEnabled: Boolean) {
    if (isEnabled) {
      count1++
      viewModelScope.launch(Dispatchers.IO) {

          dapFormContentDao.getDapFormContent(formUid)

          val viewCellsList = ArrayList<DapCell>()

          // only the first request does the work
          if (count1 == 1) {
            cellList.forEach {
              val cell = it
              if (cell is DapCell.Control) {
                val mask = cell.control?.properties?.mask
                if (mask != null && mask.value) {
                  viewCellsList.add(it)
                }
              }
            }

            viewCellsList.forEach {
              val cell = it
              if (cell is DapCell.Control) {
                // Cells outside a repeater are cleared directly; cells inside one get an empty
                // string at their row position in the parent section's repeater value.
                if (cell.repeaterUid == null) {
                  checkUpdateNullsToRepeaterAndSection(cell.control.uid, cell.control.dataType)
                } else {
                  val parentSection = formDataWithContent?.getParentSection(cell.control.uid)
                  val anyAsRepeaterValue = formDataWithContent?.anyAsRepeaterValue(formDataWithContent?.getDapControlValue(parentSection!!.uid)?.value)
                  if (anyAsRepeaterValue != null && parentSection != null) {
                    anyAsRepeaterValue.let {
                      parentSection.uid?.let { it1 ->
                        formDataWithContent?.setDapControlValueInRepeater(controlUid = cell.control.uid,
                          value = DapControlValue(controlUid = cell.control.uid, value = "", valueDataType = cell.control.dataType),
                          repeaterValue = anyAsRepeaterValue,
                          ri = cell.position,
                          sItemUid = it1)
                      }
                    }
                  }
                }
              }
              // Waits RECEIVE_TIMEOUT milliseconds after each masked cell, so four masked cells
              // delay the post by about 2 seconds.
              delay(RECEIVE_TIMEOUT.toLong())
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
          }


      }
    }
  }

  open fun removeSectionWiseField(cellList: ArrayList<DapCell>, isEnabled: Boolean) {
    if (isEnabled) {

      // Counts calls to removeSectionWiseField; as with count1, only the run that sees 1 clears
      // values and posts.
      count++
      viewModelScope.launch(Dispatchers.IO) {
        val dapFormContent = dapFormContentDao.getDapFormContent(formUid)

        // only the first request does the work
        dapFormContent?.sections?.forEach { dapSection ->
          var list = ArrayList<String?>()
          // list keeps the section's uid only when the copy rule does not name it, so for actions
          // other than CopyEverythingExcept only unnamed sections are cleared.
          list.add(dapSection.uid)
          if (dapFormContent.copyRule != null) {
            val action = dapFormContent.copyRule?.action.toString()
            dapFormContent.copyRule?.sectionId?.forEach { p ->
              list.remove(p)
            }

            // With CopyEverythingExcept, only the sections the rule names are cleared; repeater
            // sections are cleared as a whole by section uid, other sections control by control.
            if (action == ("CopyEverythingExcept")) {
              dapFormContent.copyRule?.sectionId?.forEach { p ->
                if (dapSection.dataType != "Repeater") {
                  if (p == dapSection.uid) {
                    dapSection.controls?.forEach { dapControl ->
                      if (count == 1) {
                        // Toggles are reset to false with a Boolean type rather than left empty.
                        if (dapControl.controlType == "Toggle") {
                          cellList.filterIsInstance<DapCell.Control>().let {  cellList ->
                            if (cellList.isNotEmpty()) {
                              cellList.forEach { cell ->
                                if (cell is DapCell.Control) {
                                  if (cell.value.controlUid == dapControl.uid) {
                                    cell.value.value = false
                                    cell.value.valueDataType = "Boolean"
                                  }
                                }

                              }
                            }
                          }

                        }
                        checkUpdateNullsToRepeaterAndSection(dapControl.uid, dapControl.dataType)
                      }
                    }
                  }
                } else {
                  if (p == dapSection.uid) {
                    if (count == 1) {
                      checkUpdateNullsToRepeaterAndSection(dapSection.uid, dapSection.dataType)
                    }
                  }
                }
              }
            } else {
              if (dapSection.dataType != "Repeater") {
                for (p in list) {
                  if (dapSection.uid.equals(p)) {
                    dapSection.controls?.forEach {
                      if (count == 1) {
                        checkUpdateNullsToRepeaterAndSection(it.uid, it.dataType)
                      }
                    }
                  }
                }
              } else {
                if (!(dapFormContent.copyRule?.sectionId?.contains(dapSection.uid)!!)) {
                  if (count == 1) {
                    checkUpdateNullsToRepeaterAndSection(dapSection.uid, dapSection.dataType)
                  }
                }
              }
            }
          }
        }

        // Unique controls are cleared whatever the copy rule says; TreeView cells are reset to an
        // empty string of the control's data type.
        if (count == 1) {
          dapFormContent?.let { formDataWithContentCell ->
            formDataWithContentCell.uniqueConfig?.let { uniqueConfig ->
              uniqueConfig.uniqueControls?.forEach { uniqueControl ->
                val findCell = ArrayList<DapCell>()
                cellList.forEach {
                  if (it is DapCell.Control) {
                    if (it.control?.uid == uniqueControl) {
                      findCell.add(it)
                    }
                  }

                }
                findCell.forEach {
                  if (it is DapCell.Control) {
                    if (it.control.controlType == "TreeView") {
                      it.value.value = ""
                      it.value.valueDataType = it.control.dataType
                    }
                    checkUpdateNullsToRepeaterAndSection(it.control.uid, it.control.dataType)
                  }
                }
              }
            }
          }
        }
        if (count == 1) {
          formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
      }
    }
  }

  companion object {

    /**
     * Delay in milliseconds between masked cells.
     */
    const val RECEIVE_TIMEOUT=500

  }



}
