package com.quarivo.mobilepro.dap.ui.formdata

import I6.a_2
import androidx.lifecycle.M_2
import androidx.lifecycle.u_2
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import utils.DateLabelFormatter

open class FormDataViewModel (
    val uid: String,
) : M_2(), a_2 {
    private var formDataWithContent: FormDataWithContent? = null

    private val formDataWithContentLiveData = u_2<Any?>()

    suspend fun checkAutoPopulate(
        control: DapControl,
        repeaterIndex: Int? = null,
        overwrite: Boolean,
    ): Boolean {
        if (!control.properties.autopopulate.value) return false

        var wasAutoPopulated = false
        val autopopulateData = control.properties.autopopulate.valueDataSource
        val useCustomDataSource = control.properties.useCustomDataSource.value
        // Only a list-shaped autopopulate source is handled; any other shape returns false without
        // touching the form.
        if (autopopulateData is ArrayList<*>) {
            val dataSource = control.properties.dataSource.value ?: return false

            val parentSection = formDataWithContent?.getParentSection(control.uid)
            val parentControlValue = if (parentSection?.dataType != "Repeater") {
                //TODO Check here for control which is non repeater
                formDataWithContent?.getDapControlValue(control.uid)
            } else {
                val parentControlUid = parentSection?.uid
                val repeaterValueControl = if (parentSection != null && parentControlUid != null) {
                    formDataWithContent?.getDapControlValue(parentControlUid)
                } else {
                    null
                }
                b7.a_2.a.g("Repeater Record : "+repeaterValueControl?.value + "}")

                val repeaterRecordValue = formDataWithContent?.anyAsRepeaterValue(repeaterValueControl?.value)
                // Without a repeater index or a decodable repeater value, the lookup runs against
                // an empty list.
                val valueArray = if (repeaterIndex != null && repeaterRecordValue != null)
                    repeaterRecordValue[repeaterIndex].values
                else
                    arrayListOf()

                formDataWithContent?.getDapControlValueFromRepeaterRecord(control.uid, valueArray)
            }
            b7.a_2.a.a("ParentControlValue before Save: " + parentControlValue)
            for (autoPopulateItem in autopopulateData) {
                if (autoPopulateItem is Map<*, *>) {
                    val keyValueMap : Map<*,*> = autoPopulateItem
                    // Each entry maps "Key" (the target control uid) to "Value" text; entries
                    // missing either string are skipped.
                    val unitUid = keyValueMap["Key"] as? String
                    val valueText = keyValueMap["Value"] as? String
                    if (unitUid != null && valueText != null) {
                        val autoPopulateControl = formDataWithContent?.getControl(unitUid)
                        if (autoPopulateControl is DapControl) {
                            if(parentControlValue != null) {
                                setAutoPopulateValue(
                                    autoPopulateControl,
                                    valueText,
                                    dataSource,
                                    useCustomDataSource,
                                    parentControlValue,
                                    repeaterIndex,
                                    overwrite
                                )
                            }
                            // This counts as auto-populated once the target control exists, even
                            // when no parent value was available to set.
                            wasAutoPopulated = true
                        }
                    }
                }
            }
        }
        return wasAutoPopulated
    }
    private suspend fun checkIfRepeaterHasaDefaultValueAndCheckAutoPopulate(controlUid: String) {
        val section = formDataWithContent?.getControl(controlUid)
        if (section is DapSection) {
            val sectionValueStr = formDataWithContent?.getDapControlValue(controlUid)?.value

            val repeaterRecordValues = sectionValueStr as ArrayList<*>
            formDataWithContent?.anyAsRepeaterValue(sectionValueStr)

            // Only the newest record is checked; with 3 records this is index 2.
            val lastRecordPosition = repeaterRecordValues.size-1

            for (repeaterControls in section.controls) {
                if(repeaterControls.properties.autopopulate.value) {
                    // Overwrite is false here, so this runs as a default fill for the new record.
                    checkAutoPopulate(repeaterControls, lastRecordPosition, false)
                    // The cells are re-published after each auto-populating control, so observers
                    // see every step.
                    formDataWithContentLiveData.m(formDataWithContent?.asCellsArray())
                }
            }

        }
    }

    private fun checkRoundOffValue(rawValue: String?, control: DapControl) : String{
        var value: String? = rawValue
        if(control.properties.roundOffDigits.value != null) {
            if(control.dataType == "Decimal" && rawValue != null && rawValue.isNotEmpty())
                if(control.controlType == "Numeric" && rawValue != null && rawValue.length > 0 && rawValue != "null") {
                    value = DateLabelFormatter.formatNumber(DateLabelFormatter.roundValue(rawValue.toDouble(), control.properties.roundOffDigits.value.toString().toInt()))
                }
        }
        // A null input comes back as the text "null".
        return value.toString()
    }

    private fun checkUpdateNullsToRepeaterAndSection(
        controlUid: String?,
        localUid: String = "",
    ) {
        val formDataWithContent = formDataWithContent
        if (controlUid != null) {
            formDataWithContent?.setDapControlValue(
                controlUid = controlUid,
                dapControlValue = DapControlValue(
                    controlUid = controlUid,
                    value = null,
                    localUid = localUid
                )
            )
        }
    }

    open suspend fun cleanupTmpFileDirectory() {
        // Cleanup errors are printed and swallowed so callers continue.
        try {
            getFileRepository().cleanupTmpFiles()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
