package com.quarivo.mobilepro.dap.ui.formdata

import components.ViewModelOwner
import numbers.IntegerValue
import logging.Logger
import androidx.lifecycle.ViewModel
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent

open class FormDataViewModel : ViewModel(), ViewModelOwner {

    /**
     * While this is null, every ?. write is skipped and the control lookups below throw, ending
     * the call in the catch.
     */
    private var formDataWithContent: FormDataWithContent? = null
    val uid = ""

    /**
     * Looks up an auto-populate value for control from the key or id held in value, converts it by
     * the control's data type, stores it at top level or in row repeaterIndex of the parent
     * repeater, then runs formulas and actions. isKeyField selects a lookup by key text instead of
     * by id. If nothing comes back, a null or empty value is stored only when fromControlValue is
     * true.
     */
    private suspend fun setAutoPopulateValue(
        control: DapControl,
        controlUid: String,
        formUid: String,
        isKeyField: Boolean,
        value: DapControlValue,
        repeaterIndex: Int?,
        fromControlValue: Boolean
    ) {
        // Any throwable, including a failed cast, parse or index, is logged at debug level and not
        // rethrown. Writes made before the failure stay in place.
        try {
            // Reset value for input fields whatever happens next:
            if (control.dataType == "String")
                formDataWithContent?.setDapControlValue(
                    control.uid,
                    DapControlValue(control.uid, "", control.dataType)
                )

            var populatedValue: String?

            val parentSection: DapSection? = formDataWithContent?.getParentSection(control.uid)
            // False whenever parentSection is null, so the repeater branches also need the
            // explicit null check for the smart cast.
            val inRepeater = parentSection?.dataType == "Repeater"

            if (isKeyField) {
                // A missing control, or a null formDataWithContent, makes this cast throw. The
                // call then ends in the catch with no value written.
                val v = formDataWithContent?.getControl(value.controlUid) as DapControl

                // A TreeView value held as a list is keyed by its first entry only. An empty list
                // throws IndexOutOfBoundsException, which the catch handles.
                val strOfKey =
                    if (v.controlType == "TreeView" && value.value is ArrayList<*>) {
                        (value.value as ArrayList<*>)[0].toString()
                    } else {
                        // A value that is not a String gives null here, which skips the repository
                        // and leads to the no-value path below.
                        value.value as? String
                    }

                populatedValue = strOfKey?.let {
                    repository.getAutoPopulateValueByKey(it, formUid, controlUid)
                }

                // Inside this block populatedValue is smart-cast to a non-empty String.
                if (!populatedValue.isNullOrEmpty()) {
                    when (control.dataType) {
                        "Integer", "Time" -> {
                            // The result is discarded. The call only checks the text: a
                            // non-integer such as "12.5" throws NumberFormatException and nothing
                            // is stored.
                            populatedValue.toInt()
                            val parsedValue = IntegerValue(populatedValue)
                            if (parentSection != null && inRepeater) {
                                // The repeater's whole current value is read so the row at
                                // repeaterIndex can be updated within it.
                                val repeaterArr =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterArr?.value)

                                // If the repeater has no stored value, or anyAsRepeaterValue
                                // returns null, the !! throws and the catch skips the write.
                                formDataWithContent?.setDapControlValueInRepeater(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType),
                                    anyRepeaterData!!,
                                    repeaterIndex,
                                    parentSection.uid
                                )

                                // Runs only after the value is stored, so keep it after the write.
                                performFormulasAndActions(control, repeaterIndex)
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "Decimal" -> {
                            // The result is discarded. Non-numeric text throws here before
                            // anything is stored.
                            populatedValue.toDouble()
                            // In the key-field path, decimals pass through checkRoundOffValue
                            // before being stored.
                            val parsedValue = IntegerValue(checkRoundOffValue(populatedValue, control))

                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "String", "Guid" -> {
                            if (parentSection != null && inRepeater) {
                                val dataValue = when {
                                    // Multi-select control types store a list, here holding the
                                    // single populated string. The other types store the plain
                                    // string.
                                    control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice" -> if (populatedValue.isNotEmpty()) listOf(
                                        populatedValue
                                    ) else ArrayList<String>()
                                    else -> populatedValue
                                }

                                val repeaterData =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterData?.value)

                                formDataWithContent?.setDapControlValueInRepeater(
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid,
                                        dataValue,
                                        control.dataType
                                    ),
                                    repeaterValue = anyRepeaterData!!,
                                    repeaterIndex = repeaterIndex,
                                    parentSectionUid = parentSection.uid
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                val dataValue = when {
                                    control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice" -> if (populatedValue.isNotEmpty()) listOf(
                                        populatedValue
                                    ) else ArrayList<String>()
                                    else -> populatedValue
                                }

                                val dapControlValue =
                                    DapControlValue(control.uid, dataValue, control.dataType)
                                formDataWithContent?.setDapControlValue(control.uid, dapControlValue)

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "DateTime" -> {
                            val parsedValue = getDateValue(populatedValue)
                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        else -> {
                        }
                    }
                    // Returning here means the fallback below runs only when the lookup gave null
                    // or an empty string. An unhandled data type also returns without storing
                    // anything.
                    return
                }
            } else {
                val v = formDataWithContent?.getControl(value.controlUid) as DapControl

                val idOfKey =
                    if (v.controlType == "TreeView" && value.value is ArrayList<*>) {
                        (value.value as ArrayList<*>)[0].toString().toInt()
                    } else {
                        // A value that is not an IntegerValue gives null, which skips the
                        // repository lookup.
                        value.value as? IntegerValue
                    }

                populatedValue = idOfKey?.let {
                    repository.getAutoPopulateValueById(it.toInt(), formUid, controlUid)
                }

                if (!populatedValue.isNullOrEmpty()) {
                    when (control.dataType) {
                        "Integer", "Time" -> {
                            val parsedValue = IntegerValue(populatedValue)
                            // Rebuilt from parsedValue.toInt(), so the text stored is that Int's
                            // string form and not the raw repository text.
                            val finalParsedValue = IntegerValue(parsedValue.toInt().toString())

                            if (parentSection != null && inRepeater) {
                                val repeaterData =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterData?.value)

                                formDataWithContent?.setDapControlValueInRepeater(
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") listOf(
                                            finalParsedValue
                                        ) else finalParsedValue,
                                        control.dataType
                                    ),
                                    repeaterValue = anyRepeaterData!!,
                                    repeaterIndex = repeaterIndex,
                                    parentSectionUid = parentSection.uid
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") listOf(
                                            finalParsedValue
                                        ) else finalParsedValue,
                                        control.dataType
                                    )
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "Decimal" -> {
                            populatedValue.toDouble()
                            // In the id path, the decimal text is stored as given, without
                            // checkRoundOffValue.
                            val parsedValue = IntegerValue(populatedValue)

                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "String", "Guid" -> {
                            if (parentSection != null && inRepeater) {
                                val repeaterData =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                // Same !! rule as above: a repeater with no value ends the call
                                // before any write.
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterData?.value)

                                formDataWithContent?.setDapControlValueInRepeater(
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") if (populatedValue.isNotEmpty()) listOf(
                                            populatedValue
                                        ) else ArrayList<String>() else populatedValue,
                                        control.dataType
                                    ),
                                    repeaterValue = anyRepeaterData!!,
                                    repeaterIndex = repeaterIndex,
                                    parentSectionUid = parentSection.uid
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") if (populatedValue.isNotEmpty()) listOf(
                                            populatedValue
                                        ) else ArrayList<String>() else populatedValue,
                                        control.dataType
                                    )
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "DateTime" -> {
                            val parsedValue = getDateValue(populatedValue)
                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        else -> {
                        }
                    }
                    // Same as the key-field path: past this point populatedValue is null or empty.
                    return
                }
            }

            // No populated value: pass the null or empty result on when requested
            if (parentSection != null && inRepeater && fromControlValue) {
                // With fromControlValue false, nothing is written here. A String control keeps
                // only the reset done at the start.
                setValuesInRepeaterAutoPopulateFields(
                    section = parentSection,
                    controlUid = control.uid,
                    dapControlValue = DapControlValue(control.uid, populatedValue, control.dataType),
                    repeaterIndex = repeaterIndex
                )

                performFormulasAndActions(
                    control = control,
                    repeaterIndex = repeaterIndex
                )
            } else if (fromControlValue) {
                // Stores the null or empty result as the control's value. This clears any earlier
                // value outside repeaters.
                formDataWithContent?.setDapControlValue(
                    control.uid,
                    DapControlValue(control.uid, populatedValue, control.dataType)
                )

                performFormulasAndActions(
                    control = control,
                    repeaterIndex = repeaterIndex
                )
            }
        } catch (e: Throwable) {
            Logger.d(e, "setAutoPopulateValue throws")
        }
    }
}
