/*
 * Decides the boolean a form's section check returns by walking the sections of the stored form
 * content and updating the view model's shared fields as it goes. It reads the content from the
 * parent form when child form navigation is on, and from formUid otherwise. Forms with no Repeater
 * section, and forms whose cells carry no repeater uid, get a per-control pass that can return
 * early. Otherwise each visible repeater's rows are checked for filled values through the shared
 * hashMap. The view model's sectionSize, hashMap, validFieldFlag and the static
 * FormDataFragment.KEY_REPEATER are all written along the way.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import kotlinx.coroutines.delay
import preferences.AppPreferences

/**
 * Returns the view model's validField, which each call starts at false.
 */
suspend fun FormDataViewModel.validateSection(parentFormUId: String?, cellList: ArrayList<DapCell>): Boolean {
    // valid only holds the latest awaited result; validField is the value actually returned.
    var valid = false
    validField = false
    var formContent: DapFormContent? = null
    // Parent content is used only when the preference reads exactly "YES" and parentFormUId is
    // non-null and non-empty.
    if (AppPreferences.getInstance()
            .getValue("ChildFormNavigation").toString() == "YES" && parentFormUId != null && parentFormUId.isNotEmpty()
    ) {
        formContent = dapFormContentDao.getFormContent(parentFormUId)
    } else {
        formContent = dapFormContentDao.getFormContent(formUid)
    }

    // sectionSize is added to and never reset here, so it counts every user-defined section seen
    // over all calls.
    if (formContent != null) {
        formContent.sections?.let {
            for (item in it) {
                if (!item.isSystemDefined() && item.dataType == "Section") {
                    sectionSize = sectionSize + 1
                }
            }
        }
    }


    // With no content or no sections, validField is returned as false.
    val sections = formContent?.sections ?: return validField

    // Whether any Repeater section exists picks between the plain per-control pass and the
    // repeater-aware branches below.
    val sectionRepeaters = sections.filter { it.dataType == "Repeater" }

    if (sectionRepeaters.isEmpty()) {
        // repeaterFlag is declared outside the loops, so after the first matching validation error
        // it stays true and skips the Toggle and field checks for every later control in every
        // later section.
        var repeaterFlag = false
        for (section in sections) {
            if (section.dataType == "Section") {
                if (!section.isSystemDefined()) {
                    // Form data is read once per section and reused for all of its controls
                    val formData = formDataWithContent
                    for (cItems in section.controls) {
                        // validate() runs once for each control, and an error whose uid matches
                        // the control sets validField to true without stopping the loop.
                        formData?.validate()?.forEach { errorData ->
                            if (errorData.uid == cItems.uid) {
                                validField = true
                                repeaterFlag = true
                            }
                        }
                        if (!repeaterFlag) {
                            // A visible Toggle control ends the whole check at once with true.
                            if (cItems.controlType == "Toggle") {
                                val propertiesJson =
                                    formData?.getIndividualProperties(cItems.uid)
                                if (propertiesJson != null && propertiesJson.visible) {
                                    validField = true

                                    return validField
                                }
                            }
                            // The deferred result is awaited per control; the first true returns
                            // after a 400 ms pause, while false moves on to the next control.
                            valid = validateControlFieldForSection(cItems).await()
                            validField = valid
                            if (valid) {
                                delay(400)
                                return validField
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Only Control cells with a non-empty repeaterUid send the check down the row-by-row
        // repeater path.
        val section =
            cellList.filter { it is DapCell.Control && it.repeaterUid?.isNotEmpty() == true }
        if (section.isNotEmpty()) {
            var repeaterFlag = false
            FormDataFragment.KEY_REPEATER = true
            for (section in sections) {
                if (section.dataType.contains("Repeater")) {
                    val draftRepeaterProperty =
                        formDataWithContent?.getIndividualProperties(section.uid) ?: continue
                    if (!draftRepeaterProperty.visible) {
                        continue
                    }
                    // A validation error tied to this repeater sets validField to true and,
                    // through repeaterFlag, turns off the row check for this and all later
                    // repeaters.
                    formDataWithContent?.validate()?.forEach { errorData ->
                        if (errorData.repeaterUid == section.uid) {
                            validField = true
                            repeaterFlag = true
                        }
                    }
                    if (!repeaterFlag) {

                        val repeaterControlValue =
                            formDataWithContent?.getDapControlValue(section.uid)
                        val repeaterValue =
                            formDataWithContent?.anyAsRepeaterValue(repeaterControlValue?.value, true)
                        // A repeater row counts as filled once any of its controls has a value
                        repeaterValue?.forEach {
                            // Each row is first marked unfilled; any non-empty control value later
                            // flips it to true, so a row with Text "" and Number "5" ends as true.
                            hashMap.put(it.uid.toString(), false)
                            it.values?.forEach { resValue ->
                                section.controls?.forEach { sControls ->
                                    if (sControls.uid == resValue.controlUid) {
                                        // A null value becomes the string "null" here, which is
                                        // why that text is treated as empty below.
                                        val controlValue: String = resValue.value.toString()

                                        if (sControls.controlType == "Toggle") {
                                            val resControlProperties =
                                                formDataWithContent?.getIndividualProperties(
                                                    sControls.uid
                                                )
                                            // return@forEach leaves only the innermost forEach
                                            // over section.controls, so the next row value is
                                            // still checked.
                                            if (resControlProperties != null && resControlProperties.visible) {
                                                hashMap.put(it.uid.toString(), true)
                                                return@forEach
                                            }
                                        }
                                        // Empty means blank text, "null", "-1" for a Time control,
                                        // or "[]" for the listed multi-value control types.
                                        if (controlValue.isBlank()
                                            || controlValue == "null"
                                            || (sControls.controlType == "Time" && controlValue == "-1")
                                            || (sControls.controlType == "MultiAutoComplete" && controlValue == "[]")
                                            || (sControls.controlType == "MultipleChoice" && controlValue == "[]")
                                            || (sControls.controlType == "Segmented" && controlValue == "[]")
                                            || (sControls.controlType == "RelatedDocuments" && controlValue == "[]")
                                            || (sControls.controlType == "MultipleActionItem" && controlValue == "[]")
                                            || (sControls.controlType == "FileUpload" && controlValue == "[]")
                                        ) {
                                            // validFieldFlag is only written here, and the row's
                                            // entry keeps whatever value it already has.
                                            validFieldFlag = false
                                        } else {
                                            hashMap.put(it.uid.toString(), true)
                                        }

                                    }
                                }
                            }

                        }

                        val repeaterDeleteControlValue =
                            formDataWithContent?.getDapControlValue(section.uid)
                        // The row value is read a second time, without the extra true argument, so
                        // that rows whose action is "Delete" can be dropped from hashMap.
                        val repeaterDeleteValue =
                            formDataWithContent?.anyAsRepeaterValue(repeaterDeleteControlValue?.value)
                         repeaterDeleteValue?.forEach{
                             if (it.action == "Delete")  {
                                 hashMap.remove(it.uid)
                             }
                        }
                        // filterData keeps the rows that are still unfilled; with {A=true,
                        // B=false} it holds only B, so validField becomes false.
                        val filterData = LinkedHashMap<String, Boolean>()
                        for ((k, v) in hashMap) {
                            if (v == false) {
                                filterData[k] = v
                            }
                        }

                        // Each visible repeater overwrites validField, so the last repeater to
                        // reach this line sets the result.
                        validField = filterData.isEmpty()
                    }
                }
            }
        } else {
            // This branch runs when Repeater sections exist but no cell carries a repeaterUid, and
            // it repeats the plain per-control pass.
            var repeaterFlag = false
            for (section in sections) {
                if (section.dataType == "Repeater") {
                    // With no counted user sections, each repeater only sets KEY_REPEATER and is
                    // skipped.
                    if (sectionSize==0) {
                        FormDataFragment.KEY_REPEATER = true
                        continue
                    }
                }
                if (section.dataType == "Section") {
                    if (!section.isSystemDefined()) {
                        val formData = formDataWithContent
                        for (cItems in section.controls) {
                            formData?.validate()?.forEach { errorData ->
                                if (errorData.uid == cItems.uid) {
                                    validField = true
                                    repeaterFlag = true
                                }
                            }
                            if (!repeaterFlag) {
                                if (cItems.controlType == "Toggle") {
                                    val propertiesJson =
                                        formData?.getIndividualProperties(cItems.uid)
                                    if (propertiesJson != null && propertiesJson.visible) {
                                        validField = true

                                        return validField
                                    }
                                }
                                valid = validateControlFieldForSection(cItems).await()
                                validField = valid
                                if (valid) {
                                    delay(400)
                                    return validField
                                }
                            }
                        }
                    }
                }
            }
        }


    }
    // Reached when no early return fired; the value is whatever the last pass left in validField.
    return validField
}
