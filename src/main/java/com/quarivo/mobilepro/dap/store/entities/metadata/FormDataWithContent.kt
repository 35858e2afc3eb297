package com.quarivo.mobilepro.dap.store.entities.metadata

import com.google.gson.reflect.TypeToken
import com.quarivo.mobilepro.data.common.UserEntity
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.ui.formdata.Parameter
import com.quarivo.mobilepro.dap.ui.formdata.Resource
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import java.util.UUID
import org.koin.core.context.GlobalContext

/**
 * A form definition with one of its records, as the form screen edits it. Without a record a new
 * one is made, filled with the controls' default values. A stored copy (storedCopy) keeps the
 * record's values as they are; otherwise controls that have no value get their default.
 * A duplicate is edited as a new record.
 *
 * Repeater, file, related-document and action-item values are held as typed lists
 * (DapRepeaterRecord, DapFileInfo, DapRelatedDocument, uids), so that what the anyAs... readers
 * return is the record's own list.
 */
class FormDataWithContent(
    val content: DapFormContent? = null,
    data: DapFormData? = null,
    storedCopy: Boolean = false,
    isDuplicate: Boolean = false
) {
    var data: DapFormData? = data ?: content?.let { newRecord(it) }
    var savedRecord: Boolean = data != null && !isDuplicate

    /** Files to add, update or delete on the server when the record is saved, by uid and type. */
    val modifiedFiles = HashMap<String, EditedFileHolder>()

    /** The last validation's answer, posted when an edit is refused. */
    var validationResult: Resource<Boolean> = Resource.success(true)

    /** The record's log entry: set-action records hang under its uid. */
    val record = RecordHolder()

    /** Records that set actions made in other forms for this record. */
    val setActionRecords = ArrayList<SetActionRecord>()

    init {
        content?.sections?.forEach { section ->
            if (section.dataType == "Repeater") {
                val value = getDapControlValue(section.uid)
                value.value = anyAsRepeaterValue(value.value)
            } else {
                section.controls.forEach { control ->
                    if (!storedCopy && this.data?.values?.none { it.controlUid == control.uid } == true) {
                        this.data?.values?.add(DapControlValue(control.uid, control.properties.defaultValue.value, control.dataType))
                    }
                    val value = this.data?.values?.find { it.controlUid == control.uid }
                    when (control.controlType) {
                        "FileUpload" -> value?.let { it.value = anyAsDapFileInfoValue(it.value) }
                        "RelatedDocuments" -> value?.let { it.value = anyAsRelatedDocumentValue(it.value) }
                        "MultipleActionItem" -> value?.let { it.value = anyAsMultipleActionItemValueWithEmptyControls(it.value) }
                    }
                }
            }
        }
    }

    class RecordHolder(var record: RequestLog? = null)

    data class RequestLog(var reqLogUid: String? = null)

    data class SetActionRecord(var uid: String? = null, var parentUid: String? = null, var parentRecordUid: String? = null)

    /** A control that failed validation, with its repeater when it sits in one. */
    data class ValidationError(val uid: String, val repeaterUid: String? = null, val message: String? = null)

    /** The state of a control or section as the form's rules have left it. */
    data class IndividualProperties(val visible: Boolean, val enabled: Boolean)

    fun getControl(uid: String): Any? = content?.getControl(uid)

    /** The section that holds the control, or the section itself for a section's uid. */
    fun getParentSection(uid: String): DapSection? =
        content?.sections?.find { section -> section.uid == uid || section.controls.any { it.uid == uid } }

    /** The record's value of the control; a control with no value yet gets an empty one. */
    fun getDapControlValue(uid: String): DapControlValue {
        val values = data?.values ?: arrayListOf<DapControlValue>().also { data?.values = it }
        return values.find { it.controlUid == uid } ?: DapControlValue(uid, null, (getControl(uid) as? DapControl)?.dataType ?: (getControl(uid) as? DapSection)?.dataType).also { values.add(it) }
    }

    fun setDapControlValue(controlUid: String, dapControlValue: DapControlValue) {
        val value = getDapControlValue(controlUid)
        value.value = dapControlValue.value
        value.valueDataType = dapControlValue.valueDataType
    }

    /** Stores the value in row repeaterIndex of repeaterValue, and repeaterValue as the repeater's value. */
    fun setDapControlValueInRepeater(
        controlUid: String,
        dapControlValue: DapControlValue,
        repeaterValue: ArrayList<DapRepeaterRecord>,
        repeaterIndex: Int?,
        parentSectionUid: String
    ) {
        if (repeaterIndex != null && repeaterIndex in repeaterValue.indices) {
            val row = repeaterValue[repeaterIndex]
            val values = row.values ?: arrayListOf<DapControlValue>().also { row.values = it }
            values.removeAll { it.controlUid == controlUid }
            values.add(dapControlValue)
        }
        getDapControlValue(parentSectionUid).value = repeaterValue
    }

    fun getDapControlValueFromRepeaterRecord(controlUid: String, values: ArrayList<DapControlValue>?): DapControlValue? =
        values?.find { it.controlUid == controlUid }

    /** The rows of a repeater value; detached gives a copy, otherwise the record's own list where it holds one. */
    fun anyAsRepeaterValue(value: Any?, detached: Boolean = false): ArrayList<DapRepeaterRecord> =
        anyAsList(value, detached, object : TypeToken<ArrayList<DapRepeaterRecord>>() {})

    fun anyAsDapFileInfoValue(value: Any?): ArrayList<DapFileInfo> =
        anyAsList(value, false, object : TypeToken<ArrayList<DapFileInfo>>() {})

    fun anyAsRelatedDocumentValue(value: Any?): ArrayList<DapRelatedDocument> =
        anyAsList(value, false, object : TypeToken<ArrayList<DapRelatedDocument>>() {})

    /** The uids of the action items linked to a control; a control with none gives an empty list. */
    fun anyAsMultipleActionItemValueWithEmptyControls(value: Any?): ArrayList<String> =
        anyAsList(value, false, object : TypeToken<ArrayList<String>>() {})

    private inline fun <reified T> anyAsList(value: Any?, detached: Boolean, type: TypeToken<ArrayList<T>>): ArrayList<T> {
        if (value !is List<*>) return arrayListOf()
        @Suppress("UNCHECKED_CAST")
        if (!detached && value is ArrayList<*> && value.all { it is T }) return value as ArrayList<T>
        return dapGson.fromJson(dapGson.toJsonTree(value), type.type)
    }

    /**
     * The form as screen lines: for each section its controls, for a repeater each row's controls
     * (rows marked "Delete" left out), each file of a FileUpload control, the linked records of a
     * RelatedDocuments control and the action items of a MultipleActionItem control after their
     * headers. A child record leaves the system-defined sections out; hideTabsWithEmptyValues
     * leaves out the sections in which no control has a value; updateView opens the rows again.
     */
    fun asCellsArray(isChildRecord: Boolean = false, hideTabsWithEmptyValues: Boolean = false, updateView: Boolean = false): ArrayList<DapCell> {
        val cells = ArrayList<DapCell>()
        content?.sections?.forEach { section ->
            if (isChildRecord && section.isSystemDefined()) return@forEach
            if (section.dataType == "Repeater") {
                if (updateView) collapsedRecords.remove(section.uid)
                val rows = anyAsRepeaterValue(getDapControlValue(section.uid).value)
                if (hideTabsWithEmptyValues && rows.none { it.action != "Delete" }) return@forEach
                if (collapsedRepeaters.contains(section.uid)) return@forEach
                rows.forEachIndexed { position, row ->
                    if (row.action == "Delete" || collapsedRecords[section.uid]?.contains(position) == true) return@forEachIndexed
                    section.controls.forEach { control ->
                        val value = getDapControlValueFromRepeaterRecord(control.uid, row.values)
                            ?: DapControlValue(control.uid, null, control.dataType)
                        addCells(cells, control, value, section.uid, position)
                    }
                }
            } else {
                val values = section.controls.map { getDapControlValue(it.uid) }
                if (hideTabsWithEmptyValues && values.all { isEmptyValue(it.value) }) return@forEach
                section.controls.forEachIndexed { index, control -> addCells(cells, control, values[index], null, null) }
            }
        }
        return cells
    }

    private fun addCells(cells: ArrayList<DapCell>, control: DapControl, value: DapControlValue, repeaterUid: String?, position: Int?) {
        when (control.controlType) {
            "FileUpload" -> {
                cells.add(DapCell.Control(control, value, repeaterUid, position))
                anyAsDapFileInfoValue(value.value).forEach { cells.add(DapCell.FileControl(control, it, repeaterUid, position)) }
            }
            "RelatedDocuments" -> {
                cells.add(DapCell.RelatedDocumentsHeader(control, control.uid, repeaterUid, position))
                anyAsRelatedDocumentValue(value.value).forEachIndexed { index, document ->
                    cells.add(DapCell.RelatedDocumentCard(control, control.uid, index, document, repeaterUid, position))
                }
            }
            "MultipleActionItem" -> {
                cells.add(DapCell.MultipleActionItemHeader(control, control.uid, repeaterUid, position))
                anyAsMultipleActionItemValueWithEmptyControls(value.value).forEachIndexed { index, uid ->
                    cells.add(DapCell.ActionItemCard(control, control.uid, index, uid))
                }
            }
            else -> cells.add(DapCell.Control(control, value, repeaterUid, position))
        }
    }

    private fun isEmptyValue(value: Any?): Boolean =
        value == null || value.toString().isBlank() || (value is Collection<*> && value.isEmpty())

    /** Repeaters shown collapsed, and the collapsed rows of each repeater. */
    private val collapsedRepeaters = HashSet<String>()
    private val collapsedRecords = HashMap<String, HashSet<Int>>()

    /**
     * The label and value text of each control cell that has a value, of the section sectionUid
     * ("" for every section). List values are joined with ", ", files by their names.
     */
    fun getFormSummery(cells: MutableList<DapCell>, sectionUid: String): MutableList<FormSummeryItem> =
        cells.filterIsInstance<DapCell.Control>()
            .filter { sectionUid.isEmpty() || getParentSection(it.control.uid)?.uid == sectionUid }
            .mapNotNull { cell ->
                val text = when (val value = cell.value.value) {
                    is Collection<*> -> value.joinToString(", ") { if (it is DapFileInfo) it.name ?: "" else it.toString() }
                    else -> value?.toString() ?: ""
                }
                if (text.isBlank()) null else FormSummeryItem(cell.control.properties.label.value ?: "", text)
            }.toMutableList()

    /** Whether the control can be edited: it is enabled, and the record is new or the user may update it. */
    fun getControlStatus(cell: DapCell.Control): Boolean =
        cell.control.properties.enabled.value && (!savedRecord || data?.userPermissions?.canUpdateData == true)

    /** The signed-in user, whom the access keys are matched against. */
    private val currentUser: UserEntity by lazy { GlobalContext.get().get() }

    fun currentUserHasRoles(roles: ArrayList<String>?): Boolean =
        roles.orEmpty().any { currentUser.Roles.orEmpty().contains(it) }

    fun currentUserHasGroups(groups: ArrayList<String>?): Boolean =
        groups.orEmpty().any { currentUser.Groups.orEmpty().contains(it) }

    /** userTypes naming "RecordCreator" match the user who created the record. */
    fun currentUserHasRecordCreater(userTypes: ArrayList<String>?): Boolean =
        userTypes.orEmpty().contains("RecordCreator") && data?.createdBy != null && data?.createdBy?.toLong() == currentUser.Id

    /** customUsers lists user ids. */
    fun currentUserHasCustomRoles(customUsers: ArrayList<String>?): Boolean =
        customUsers.orEmpty().contains(currentUser.Id?.toString())

    suspend fun updateValue(cell: DapCell.Control, onAction: Boolean): Boolean = TODO("#4")

    fun clearValidationErrors(cell: DapCell.Control): Unit = TODO("#4")

    fun checkAndChangeValueWithResult(cell: DapCell.Control, changedValue: Boolean): Boolean = TODO("#4")

    fun checkifCellhasAccessKeys(cell: DapCell.Control): Unit = TODO("#4")

    fun checkifUidAvailableinOtherContolrs(cell: DapCell.Control): Boolean = TODO("#4")

    fun checkActionsValueUpdate(controlUid: String, position: Int?): Boolean = TODO("#4")

    fun checkActionsWithoutSet(): Unit = TODO("#4")

    fun checkActions(itemIndex: Int?, savedRecord: Boolean = false): Unit = TODO("#4")

    fun removeExcessValues(): Unit = TODO("#4")

    fun setupValueBasedonFormula(formula: String, control: DapControl, section: DapSection, itemIndex: Int?): Unit = TODO("#4")

    fun checkAndResetDependentFields(cell: DapCell.Control): Boolean = TODO("#4")

    fun clearAllDependentControls(list: ArrayList<DapControl>, cell: DapCell.Control): Unit = TODO("#4")

    fun getAllDependentControls(): ArrayList<DapControl> = TODO("#4")

    fun setPopulateControlInformation(cell: DapCell.Control): Unit = TODO("#4")

    fun setMaskingUpdateControlValue(cell: DapCell.Control): Unit = TODO("#4")

    fun setDapControlValueForFileUpload(cell: DapCell.FileControl): Unit = TODO("#4")

    fun getUnmaskStatus(cell: DapCell.Control): Boolean = TODO("#4")

    fun getUnmaskStatusFileUpload(cell: DapCell.FileControl): Boolean = TODO("#4")

    fun addRecordToRepeater(controlUid: String): Unit = TODO("#6")

    fun deleteRecordInRepeater(repeaterUid: String, position: Int): Unit = TODO("#6")

    fun setCollapsedRepeaterHeader(repeaterUid: String, isCollapsed: Boolean): Unit = TODO("#6")

    fun setCollapsedRepeaterRecord(repeaterUid: String, position: Int, isCollapsed: Boolean): Unit = TODO("#6")

    fun addFileFromGalleryOrCameraToSection(sectionUid: String, extension: String): DapFileInfo? = TODO("#6")

    fun addImageFromGalleryOrCameraToSection(sectionUid: String): DapFileInfo? = TODO("#6")

    fun addImageFromGalleryOrCameraToRepeaterRecord(repeaterUid: String, position: Int, extension: String): DapFileInfo? = TODO("#6")

    fun addSoundRecordToSection(sectionUid: String): DapFileInfo? = TODO("#6")

    fun addSoundRecordToRepeaterRecord(repeaterUid: String, position: Int): DapFileInfo? = TODO("#6")

    fun addFilenameForAddWhenDocumentSaved(fileName: String, newFileInfo: DapFileInfo): Unit = TODO("#6")

    fun addFilenameForUpdateWhenDocumentSaved(fileName: String, fileInfo: DapFileInfo): Unit = TODO("#6")

    fun addFilenameForDeleteWhenDocumentSaved(fileName: String, fileInfo: DapFileInfo, isDuplicateData: Boolean): Unit = TODO("#6")

    fun deleteFile(fileCell: DapCell.FileControl): Unit = TODO("#6")

    fun editDapFileAnnotation(controlUid: String, position: Int, repeaterUid: String?, repeaterRecord: Int?, data: ArrayList<DapControlValue>): Unit = TODO("#6")

    fun getDataWithContentForFileAnnotation(annotation: ArrayList<DapControlValue>?): FormDataWithContent = TODO("#6")

    fun addRelatedDocumentsToControl(holder: Parameter.RelatedDataResponseHolder): Unit = TODO("#7")

    fun addRelatedDocumentsToControlAnotherForm(controlUid: String, formUid: String, recordUid: String, repeaterUid: String?, repeaterRecord: Int?): Unit = TODO("#7")

    fun deleteRelatedDocument(cell: DapCell.RelatedDocumentCard): Unit = TODO("#7")

    fun editNotesInRelatedDocument(cell: DapCell.RelatedDocumentCard, notes: String?): Unit = TODO("#7")

    fun getAlreadySelectedRelatedDocuments(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> = TODO("#7")

    fun getRelatedDocumentDisplayColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> = TODO("#7")

    fun getRelatedDocumentFormUid(cell: DapCell.RelatedDocumentsHeader): String = TODO("#7")

    fun getRelatedDocumentSearchColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> = TODO("#7")

    fun getDataWithContentForActionItem(controlUid: String, position: Int): FormDataWithContent? = TODO("#7")

    fun validate(): List<ValidationError> = TODO("#8")

    suspend fun validateSection(cellList: ArrayList<DapCell>, parentFormUId: String): Boolean = TODO("#8")

    fun getIndividualProperties(uid: String): IndividualProperties? = TODO("#8")

    fun changeAddStatusForRepeaterRecords(isDuplicateData: Boolean): Unit = TODO("#8")

    fun removeExcessValuesForSave(): Unit = TODO("#8")

    fun checkNumericControlsFormat(): Unit = TODO("#8")

    fun setUpdatedInfoToSystemGeneratedSection(userId: Int, date: String): Unit = TODO("#8")

    fun removeExcessValuesForOutbox(values: ArrayList<DapControlValue>?): DapFormData? = TODO("#8")

    fun removeDeletedRepeaterRecords(keepUnsaved: Boolean): List<DapControlValue>? = TODO("#8")

    fun removeRecordWithUid(recordUid: String, predefined: Boolean): Unit = TODO("#8")

    fun deleteRecord(recordUid: String, predefined: Boolean): Unit = TODO("#8")

    fun populateCurrentRecordData(): Unit = TODO("#8")

    private companion object {
        /** A new record of the form, holding each control's default value and an empty list for each repeater. */
        fun newRecord(content: DapFormContent): DapFormData = DapFormData(
            uid = UUID.randomUUID().toString(),
            formUid = content.uid,
            values = ArrayList(content.sections.orEmpty().flatMap { section ->
                if (section.dataType == "Repeater") listOf(DapControlValue(section.uid, ArrayList<DapRepeaterRecord>(), section.dataType))
                else section.controls.map { DapControlValue(it.uid, it.properties.defaultValue.value, it.dataType) }
            })
        )
    }
}
