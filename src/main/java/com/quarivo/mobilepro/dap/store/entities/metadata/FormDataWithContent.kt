package com.quarivo.mobilepro.dap.store.entities.metadata

import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.reflect.TypeToken
import com.quarivo.mobilepro.data.common.UserEntity
import dao.DapFormContentDao
import dao.DapFormDataDao
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import com.quarivo.mobilepro.dap.ui.formdata.Parameter
import com.quarivo.mobilepro.dap.ui.formdata.Resource
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import java.math.BigDecimal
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
    val record = RecordHolder(RequestLog(this.data?.uid))

    /**
     * Records that set actions made in other forms: for this record (parentUid its log uid, no
     * parentRecordUid) or for one of its rows (parentUid the row's uid, parentRecordUid the
     * record's log uid).
     */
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
        // A new record works out its default-value formulas from the other controls' defaults.
        if (data == null) content?.sections?.filter { it.dataType != "Repeater" }?.forEach { section ->
            section.controls.forEach { control ->
                (control.properties.defaultValue.value as? String)?.takeIf { "{" in it }?.let { setupValueBasedonFormula(it, control, section, null) }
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

    /** The rows of the repeater, as the record holds them. */
    private fun rowsOf(repeaterUid: String) = anyAsRepeaterValue(getDapControlValue(repeaterUid).value)

    private fun repeaters() = content?.sections.orEmpty().filter { it.dataType == "Repeater" }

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
     * headers. A child record leaves the system-defined sections out; updateView opens the rows
     * again. Controls that the form's rules hide are left out. A cell holds a copy of the stored value:
     * an edit of it reaches the record through updateValue.
     */
    fun asCellsArray(isChildRecord: Boolean = false, updateView: Boolean = false): ArrayList<DapCell> {
        val cells = ArrayList<DapCell>()
        content?.sections?.forEach { section ->
            if (isChildRecord && section.isSystemDefined()) return@forEach
            if (section.dataType == "Repeater") {
                if (updateView) collapsedRecords.remove(section.uid)
                val rows = rowsOf(section.uid)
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
                section.controls.forEach { control -> addCells(cells, control, getDapControlValue(control.uid), null, null) }
            }
        }
        return cells
    }

    private fun addCells(cells: ArrayList<DapCell>, control: DapControl, stored: DapControlValue, repeaterUid: String?, position: Int?) {
        if (getIndividualProperties(control.uid)?.visible == false) return
        val value = DapControlValue(stored.controlUid, stored.value, stored.valueDataType)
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
                val text = valueText(cell.value.value)
                if (text.isBlank()) null else FormSummeryItem(cell.control.properties.label.value ?: "", text)
            }.toMutableList()

    /** A value as text: list values joined with ", ", files by their names. */
    fun valueText(value: Any?): String = when (value) {
        is Collection<*> -> value.joinToString(", ") { if (it is DapFileInfo) it.name ?: "" else it.toString() }
        else -> value?.toString() ?: ""
    }

    /** Whether the control can be edited: it is enabled (as the rules left it), and the record is new or the user may update it. */
    fun getControlStatus(cell: DapCell.Control): Boolean =
        (getIndividualProperties(cell.control.uid)?.enabled ?: cell.control.properties.enabled.value) && (!savedRecord || data?.userPermissions?.canUpdateData == true)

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

    /** Messages of the values refused by updateValue, by control uid and row. */
    private val validationErrors = HashMap<String, String>()

    /** Visibility and enabled state that the form's rules and access keys have set, by uid. */
    private val ruleStates = HashMap<String, IndividualProperties>()

    /** Masked controls and files whose value the user has entered, so they are shown. */
    private val unmasked = HashSet<String>()

    private fun key(uid: String, repeaterUid: String?, position: Int?) = if (repeaterUid == null) uid else "$repeaterUid/$position/$uid"

    /** The stored value of a control: in row position of the repeater, or in the record. */
    private fun storedValue(controlUid: String, repeaterUid: String?, position: Int?): DapControlValue? =
        if (repeaterUid != null && position != null) {
            getDapControlValueFromRepeaterRecord(controlUid, rowsOf(repeaterUid).getOrNull(position)?.values)
        } else {
            data?.values?.find { it.controlUid == controlUid }
        }

    private fun storeValue(controlUid: String, value: Any?, dataType: String?, repeaterUid: String?, position: Int?) {
        if (repeaterUid != null && position != null) {
            setDapControlValueInRepeater(controlUid, DapControlValue(controlUid, value, dataType), rowsOf(repeaterUid), position, repeaterUid)
        } else {
            setDapControlValue(controlUid, DapControlValue(controlUid, value, dataType))
        }
    }

    private fun sameValue(a: Any?, b: Any?) = a == b || (a != null && b != null && a.toString() == b.toString())

    /**
     * Stores the cell's value; a Numeric control takes only a number, otherwise the value is
     * refused, validationResult tells why and false is answered. onAction runs the form's actions
     * that the control triggers.
     */
    suspend fun updateValue(cell: DapCell.Control, onAction: Boolean): Boolean {
        val value = cell.value.value
        if (cell.control.controlType == "Numeric" && !isEmptyValue(value) && value.toString().toDoubleOrNull() == null) {
            val message = "${cell.control.properties.label.value ?: cell.control.uid}: a number is needed"
            validationErrors[key(cell.control.uid, cell.repeaterUid, cell.position)] = message
            validationResult = Resource.error(message, false)
            return false
        }
        checkAndChangeValueWithResult(cell, true)
        if (onAction) checkActionsValueUpdate(cell.control.uid, cell.position)
        return true
    }

    fun clearValidationErrors(cell: DapCell.Control) {
        validationErrors.remove(key(cell.control.uid, cell.repeaterUid, cell.position))
    }

    /** Stores the cell's value and answers whether it differs from the stored one; changedValue marks a user's change. */
    fun checkAndChangeValueWithResult(cell: DapCell.Control, changedValue: Boolean): Boolean {
        if (sameValue(storedValue(cell.control.uid, cell.repeaterUid, cell.position)?.value, cell.value.value)) return false
        storeValue(cell.control.uid, cell.value.value, cell.control.dataType, cell.repeaterUid, cell.position)
        return true
    }

    /** Shows or hides the cell's control as the access keys that name it say for the signed-in user. */
    fun checkifCellhasAccessKeys(cell: DapCell.Control) {
        content?.accessKeys?.filter { it.controls?.contains(cell.control.uid) == true }?.forEach { key ->
            if (currentUserHasRoles(key.roles) || currentUserHasGroups(key.groups) ||
                currentUserHasRecordCreater(key.userTypes) || currentUserHasCustomRoles(key.customUsers)
            ) {
                when (key.action) {
                    "Show" -> setRuleState(cell.control.uid, visible = true)
                    "Hide" -> setRuleState(cell.control.uid, visible = false)
                }
            }
        }
    }

    /** Works out again the default-value formulas of the other controls that name the cell's control. */
    fun checkifUidAvailableinOtherContolrs(cell: DapCell.Control): Boolean {
        var found = false
        content?.sections?.forEach { section ->
            section.controls.filter { it.uid != cell.control.uid && it.properties.defaultValue.value.toString().contains("{${cell.control.uid}}") }
                .forEach {
                    setupValueBasedonFormula(it.properties.defaultValue.value.toString(), it, section, cell.position)
                    found = true
                }
        }
        return found
    }

    /** Runs the actions that the control triggers; true when one of them changed a state or a value. */
    fun checkActionsValueUpdate(controlUid: String, position: Int?): Boolean =
        content?.actions.orEmpty().filter { it.controlUid == controlUid }.map { runAction(it, position, false) }.any { it }

    /** Runs the actions that show, hide, enable or disable controls. */
    fun checkActionsWithoutSet() {
        content?.actions.orEmpty().filter { it.action != "Set" }.forEach { runAction(it, null, false) }
    }

    /** Runs every action; for a saved record (savedRecord) set actions keep the values already given. */
    fun checkActions(itemIndex: Int?, savedRecord: Boolean = false) {
        content?.actions.orEmpty().forEach { runAction(it, itemIndex, savedRecord) }
    }

    /**
     * An action's condition holds when the trigger's value (in row itemIndex for a trigger in a
     * repeater) is, or is not, its value, or is or is not empty. Show, Hide, Enable and Disable set
     * their targets' state both ways; Set gives its targets setValue while the condition holds.
     */
    private fun runAction(action: DapAction, itemIndex: Int?, keepValues: Boolean): Boolean {
        val repeater = getParentSection(action.controlUid)?.takeIf { it.dataType == "Repeater" }
        val row = if (repeater != null) itemIndex else null
        val value = storedValue(action.controlUid, repeater?.uid, row)?.value
        val matches = if (value is Collection<*>) value.any { sameValue(it, action.value) } else sameValue(value, action.value)
        val holds = when (action.operator) {
            "NotEq" -> !matches
            "Empty" -> isEmptyValue(value)
            "NotEmpty" -> !isEmptyValue(value)
            else -> matches
        }
        return action.targets.map { target ->
            when (action.action) {
                "Show" -> setRuleState(target, visible = holds)
                "Hide" -> setRuleState(target, visible = !holds)
                "Enable" -> setRuleState(target, enabled = holds)
                "Disable" -> setRuleState(target, enabled = !holds)
                "Set" -> {
                    val targetRepeater = getParentSection(target)?.takeIf { it.dataType == "Repeater" && it.uid == repeater?.uid }?.uid
                    val current = storedValue(target, targetRepeater, row)?.value
                    if (!holds || (keepValues && !isEmptyValue(current)) || sameValue(current, action.setValue)) false
                    else {
                        storeValue(target, action.setValue, (getControl(target) as? DapControl)?.dataType, targetRepeater, row)
                        true
                    }
                }
                else -> false
            }
        }.any { it }
    }

    private fun setRuleState(uid: String, visible: Boolean? = null, enabled: Boolean? = null): Boolean {
        val old = getIndividualProperties(uid) ?: return false
        val new = IndividualProperties(visible ?: old.visible, enabled ?: old.enabled)
        ruleStates[uid] = new
        return new != old
    }

    /** A control's or section's state: as the rules set it, else as the form defines it. */
    fun getIndividualProperties(uid: String): IndividualProperties? = ruleStates[uid] ?: when (val item = getControl(uid)) {
        is DapControl -> IndividualProperties(item.properties.visible.value, item.properties.enabled.value)
        is DapSection -> IndividualProperties(item.properties.visible.value, true)
        else -> null
    }

    /** Leaves out the values of controls that the form does not have, and all but the last value of each control. */
    fun removeExcessValues() {
        val values = data?.values ?: return
        val kept = values.filter { getControl(it.controlUid) != null }.associateBy { it.controlUid }.values
        values.retainAll { it in kept }
    }

    /**
     * Works out a default-value formula such as "{uid1} + {uid2} * 2" from the named controls'
     * values (in row itemIndex where the control sits in that repeater) and stores the result in
     * the control; a formula with a value that is not a number leaves the control as it is.
     */
    fun setupValueBasedonFormula(formula: String, control: DapControl, section: DapSection, itemIndex: Int?) {
        val row = if (section.dataType == "Repeater") itemIndex else null
        val repeaterUid = if (row != null) section.uid else null
        var known = true
        val expression = Regex("\\{([^}]+)}").replace(formula) { match ->
            val uid = match.groupValues[1]
            val inRow = repeaterUid != null && section.controls.any { it.uid == uid }
            val number = storedValue(uid, if (inRow) repeaterUid else null, if (inRow) row else null)?.value?.toString()?.toDoubleOrNull()
            if (number == null) known = false
            number?.toString() ?: "0"
        }
        val result = Formula(expression).evaluate()?.takeIf { known } ?: return
        val text = BigDecimal.valueOf(result).stripTrailingZeros().toPlainString()
        storeValue(control.uid, LazilyParsedNumber(text), control.dataType, repeaterUid, row)
    }

    /** Arithmetic of numbers with + - * / and brackets; null for any other text. */
    private class Formula(private val text: String) {
        private var at = 0

        fun evaluate(): Double? = runCatching { sum().takeIf { skip() == text.length } }.getOrNull()

        private fun skip(): Int { while (at < text.length && text[at] == ' ') at++; return at }

        private fun sum(): Double {
            var value = product()
            while (skip() < text.length && text[at] in "+-") value = if (text[at++] == '+') value + product() else value - product()
            return value
        }

        private fun product(): Double {
            var value = factor()
            while (skip() < text.length && text[at] in "*/") value = if (text[at++] == '*') value * factor() else value / factor()
            return value
        }

        private fun factor(): Double {
            skip()
            if (text[at] == '(') { at++; val value = sum(); skip(); require(text[at++] == ')'); return value }
            if (text[at] == '-') { at++; return -factor() }
            val start = at
            while (at < text.length && (text[at].isDigit() || text[at] == '.' || text[at] == 'E')) at++
            return text.substring(start, at).toDouble()
        }
    }

    /** Empties the values of the controls whose parent control (properties.parentControl) is the cell's, and of theirs; true when one had a value. */
    fun checkAndResetDependentFields(cell: DapCell.Control): Boolean {
        var reset = false
        content?.sections?.forEach { section ->
            section.controls.filter { it.properties.parentControl.value == cell.control.uid }.forEach { child ->
                val inRow = section.dataType == "Repeater" && section.uid == cell.repeaterUid
                val row = if (inRow) cell.position else null
                if (!isEmptyValue(storedValue(child.uid, if (inRow) section.uid else null, row)?.value)) {
                    storeValue(child.uid, null, child.dataType, if (inRow) section.uid else null, row)
                    reset = true
                }
                if (checkAndResetDependentFields(DapCell.Control(child, DapControlValue(child.uid, null), cell.repeaterUid, cell.position))) reset = true
            }
        }
        return reset
    }

    /** Empties the controls of list that depend on the cell's control, and the controls that depend on those. */
    fun clearAllDependentControls(list: ArrayList<DapControl>, cell: DapCell.Control) {
        list.filter { it.properties.parentControl.value == cell.control.uid }.forEach { child ->
            val repeaterUid = getParentSection(child.uid)?.takeIf { it.dataType == "Repeater" && it.uid == cell.repeaterUid }?.uid
            storeValue(child.uid, null, child.dataType, repeaterUid, if (repeaterUid != null) cell.position else null)
            clearAllDependentControls(list, DapCell.Control(child, DapControlValue(child.uid, null), cell.repeaterUid, cell.position))
        }
    }

    /** The controls that depend on another control's value. */
    fun getAllDependentControls(): ArrayList<DapControl> =
        ArrayList(content?.sections.orEmpty().flatMap { it.controls }.filter { !it.properties.parentControl.value.isNullOrEmpty() })

    /** Stores the cell's value as it is, running none of the form's rules. */
    fun setPopulateControlInformation(cell: DapCell.Control) {
        storeValue(cell.control.uid, cell.value.value, cell.control.dataType, cell.repeaterUid, cell.position)
    }

    /** A masked control whose value the user entered is shown from then on. */
    fun setMaskingUpdateControlValue(cell: DapCell.Control) {
        if (cell.control.properties.mask.value) unmasked.add(key(cell.control.uid, cell.repeaterUid, cell.position))
    }

    /** Stores the file cell's file in its control's list, in place of the file with the same uid, and shows it when masked. */
    fun setDapControlValueForFileUpload(cell: DapCell.FileControl) {
        val files = anyAsDapFileInfoValue(storedValue(cell.control.uid, cell.repeaterUid, cell.position)?.value)
        val index = files.indexOfFirst { it.uid == cell.value.uid }
        if (index >= 0) files[index] = cell.value else files.add(cell.value)
        storeValue(cell.control.uid, files, cell.control.dataType, cell.repeaterUid, cell.position)
        if (cell.control.properties.mask.value) unmasked.add(cell.value.uid)
    }

    /** Whether the cell's value is shown: an unmasked control always, a masked one once the user entered it. */
    fun getUnmaskStatus(cell: DapCell.Control): Boolean =
        !cell.control.properties.mask.value || unmasked.contains(key(cell.control.uid, cell.repeaterUid, cell.position))

    fun getUnmaskStatusFileUpload(cell: DapCell.FileControl): Boolean =
        !cell.control.properties.mask.value || unmasked.contains(cell.value.uid)

    /** Adds a row, new ("Add") until the record is saved, holding the default values of the repeater's controls. */
    fun addRecordToRepeater(controlUid: String) {
        val section = getControl(controlUid) as? DapSection ?: return
        val rows = rowsOf(controlUid)
        rows.add(DapRepeaterRecord(UUID.randomUUID().toString(), "Add", ArrayList(section.controls.map {
            DapControlValue(it.uid, it.properties.defaultValue.value, it.dataType)
        })))
        getDapControlValue(controlUid).value = rows
    }

    /** A new row goes; a stored one is marked "Delete" and goes when the record is saved. */
    fun deleteRecordInRepeater(repeaterUid: String, position: Int) {
        val rows = rowsOf(repeaterUid)
        val row = rows.getOrNull(position) ?: return
        if (row.action == "Add") rows.removeAt(position) else row.action = "Delete"
        getDapControlValue(repeaterUid).value = rows
    }

    fun setCollapsedRepeaterHeader(repeaterUid: String, isCollapsed: Boolean) {
        if (isCollapsed) collapsedRepeaters.add(repeaterUid) else collapsedRepeaters.remove(repeaterUid)
    }

    fun setCollapsedRepeaterRecord(repeaterUid: String, position: Int, isCollapsed: Boolean) {
        val rows = collapsedRecords.getOrPut(repeaterUid) { HashSet() }
        if (isCollapsed) rows.add(position) else rows.remove(position)
    }

    /** Adds a new file of this type to the FileUpload control; the file is then copied to its place by FileRepository. */
    fun addFileFromGalleryOrCameraToSection(sectionUid: String, extension: String): DapFileInfo? = addFile(sectionUid, extension, null, null)

    fun addImageFromGalleryOrCameraToSection(sectionUid: String): DapFileInfo? = addFile(sectionUid, ".jpg", null, null)

    /** Adds the file to the first FileUpload control of the repeater, in row position. */
    fun addImageFromGalleryOrCameraToRepeaterRecord(repeaterUid: String, position: Int, extension: String): DapFileInfo? =
        addFile(repeaterUid, extension, repeaterUid, position)

    /** A sound record, as Android's MediaRecorder writes it (3GPP). */
    fun addSoundRecordToSection(sectionUid: String): DapFileInfo? = addFile(sectionUid, ".3gp", null, null)

    fun addSoundRecordToRepeaterRecord(repeaterUid: String, position: Int): DapFileInfo? = addFile(repeaterUid, ".3gp", repeaterUid, position)

    private fun addFile(uid: String, extension: String, repeaterUid: String?, position: Int?): DapFileInfo? {
        val control = (if (repeaterUid == null) getControl(uid) else (getControl(repeaterUid) as? DapSection)?.controls?.firstOrNull { it.controlType == "FileUpload" })
            as? DapControl ?: return null
        val row = repeaterUid?.let { rowsOf(it).getOrNull(position ?: -1) ?: return null }
        val fileUid = UUID.randomUUID().toString()
        val file = DapFileInfo(
            uid = fileUid, name = fileUid + extension, type = extension, parentUid = data?.uid, controlUid = control.uid,
            repeaterUid = repeaterUid, repeaterRecord = row?.uid, repeaterPosition = position
        )
        val files = anyAsDapFileInfoValue(storedValue(control.uid, repeaterUid, position)?.value)
        files.add(file)
        storeValue(control.uid, files, control.dataType, repeaterUid, position)
        return file
    }

    /** Registers a file to add on the server when the record is saved. */
    fun addFilenameForAddWhenDocumentSaved(fileName: String, newFileInfo: DapFileInfo) {
        modifiedFiles[fileName] = EditedFileHolder(newFileInfo, OutboxAction.ADD)
    }

    /** A file not yet sent stays to add; another one is to update. */
    fun addFilenameForUpdateWhenDocumentSaved(fileName: String, fileInfo: DapFileInfo) {
        val action = if (modifiedFiles[fileName]?.outboxAction == OutboxAction.ADD) OutboxAction.ADD else OutboxAction.UPDATE
        modifiedFiles[fileName] = EditedFileHolder(fileInfo, action)
    }

    /** A file not yet sent, or a file of the record a duplicate was made from, is only forgotten; another one is to delete. */
    fun addFilenameForDeleteWhenDocumentSaved(fileName: String, fileInfo: DapFileInfo, isDuplicateData: Boolean) {
        if (modifiedFiles[fileName]?.outboxAction == OutboxAction.ADD || isDuplicateData) modifiedFiles.remove(fileName)
        else modifiedFiles[fileName] = EditedFileHolder(fileInfo, OutboxAction.DELETE)
    }

    /** Takes the file out of its control's value. */
    fun deleteFile(fileCell: DapCell.FileControl) {
        val files = anyAsDapFileInfoValue(storedValue(fileCell.control.uid, fileCell.repeaterUid, fileCell.position)?.value)
        files.removeAll { it.uid == fileCell.value.uid }
        storeValue(fileCell.control.uid, files, fileCell.control.dataType, fileCell.repeaterUid, fileCell.position)
    }

    /** Keeps data as the annotation of the file at position in the control's value (in row repeaterRecord of repeaterUid). */
    fun editDapFileAnnotation(controlUid: String, position: Int, repeaterUid: String?, repeaterRecord: Int?, data: ArrayList<DapControlValue>) {
        val files = anyAsDapFileInfoValue(storedValue(controlUid, repeaterUid, repeaterRecord)?.value)
        files.getOrNull(position)?.annotation = data
        storeValue(controlUid, files, (getControl(controlUid) as? DapControl)?.dataType, repeaterUid, repeaterRecord)
    }

    /** An annotation as a record of this form, to be shown and edited with its controls. */
    fun getDataWithContentForFileAnnotation(annotation: ArrayList<DapControlValue>?): FormDataWithContent =
        FormDataWithContent(content, DapFormData(UUID.randomUUID().toString(), content?.uid, values = ArrayList(annotation.orEmpty())), storedCopy = true)

    /** Links the chosen records to the holder's control (in its row), leaving out those already linked. */
    fun addRelatedDocumentsToControl(holder: Parameter.RelatedDataResponseHolder) {
        holder.documents.forEach { addRelatedDocument(holder.controlUid, it, holder.repeaterUid, holder.position) }
    }

    fun addRelatedDocumentsToControlAnotherForm(controlUid: String, formUid: String, recordUid: String, repeaterUid: String?, repeaterRecord: Int?) {
        addRelatedDocument(controlUid, DapRelatedDocument(formUid, recordUid), repeaterUid, repeaterRecord)
    }

    private fun addRelatedDocument(controlUid: String, document: DapRelatedDocument, repeaterUid: String?, position: Int?) {
        val documents = anyAsRelatedDocumentValue(storedValue(controlUid, repeaterUid, position)?.value)
        if (documents.none { it.documentUid == document.documentUid }) documents.add(document)
        storeValue(controlUid, documents, (getControl(controlUid) as? DapControl)?.dataType, repeaterUid, position)
    }

    private fun documentsOf(cell: DapCell.RelatedDocumentCard) = anyAsRelatedDocumentValue(storedValue(cell.controlUid, cell.repeaterUid, cell.repeaterPosition)?.value)

    fun deleteRelatedDocument(cell: DapCell.RelatedDocumentCard) {
        val documents = documentsOf(cell)
        documents.removeAll { it.documentUid == cell.document.documentUid }
        storeValue(cell.controlUid, documents, cell.control.dataType, cell.repeaterUid, cell.repeaterPosition)
    }

    fun editNotesInRelatedDocument(cell: DapCell.RelatedDocumentCard, notes: String?) {
        val documents = documentsOf(cell)
        documents.find { it.documentUid == cell.document.documentUid }?.notes = notes
        storeValue(cell.controlUid, documents, cell.control.dataType, cell.repeaterUid, cell.repeaterPosition)
    }

    /** The uids of the records linked to the control. */
    fun getAlreadySelectedRelatedDocuments(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> =
        anyAsRelatedDocumentValue(storedValue(cell.controlUid, cell.repeaterUid, cell.position)?.value).mapTo(ArrayList()) { it.documentUid }

    /** The columns of the linked form that a linked record's card shows. */
    fun getRelatedDocumentDisplayColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> =
        ArrayList(cell.control.properties.relatedDisplayColumns.value.orEmpty())

    fun getRelatedDocumentFormUid(cell: DapCell.RelatedDocumentsHeader): String = cell.control.properties.relatedFormUid.value ?: ""

    /** The columns of the linked form that the search for records to link looks in. */
    fun getRelatedDocumentSearchColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> =
        ArrayList(cell.control.properties.relatedSearchColumns.value.orEmpty())

    /**
     * The action item at position of the control's list, as a record of the action items' form
     * (properties.relatedFormUid); position -1, for the header, gives a new action item.
     */
    fun getDataWithContentForActionItem(controlUid: String, position: Int): FormDataWithContent? {
        val control = getControl(controlUid) as? DapControl ?: return null
        val itemForm = GlobalContext.get().get<DapFormContentDao>().getFormContentByUid(control.properties.relatedFormUid.value ?: "") ?: return null
        val itemUid = anyAsMultipleActionItemValueWithEmptyControls(getDapControlValue(controlUid).value).getOrNull(position)
            ?: return FormDataWithContent(itemForm)
        return FormDataWithContent(itemForm, GlobalContext.get().get<DapFormDataDao>().getFormDataByUid(itemUid))
    }

    /**
     * The controls that need a value and have none (required, shown by the rules, in each row not
     * marked "Delete"), and the values that updateValue refused.
     */
    fun validate(): List<ValidationError> {
        val errors = ArrayList<ValidationError>()
        content?.sections?.forEach { section ->
            val required = section.controls.filter { it.properties.required.value && getIndividualProperties(it.uid)?.visible != false }
            if (section.dataType == "Repeater") {
                rowsOf(section.uid).forEachIndexed { position, row ->
                    if (row.action == "Delete") return@forEachIndexed
                    required.filter { isEmptyValue(getDapControlValueFromRepeaterRecord(it.uid, row.values)?.value) }
                        .forEach { errors.add(ValidationError(it.uid, section.uid, "${it.properties.label.value ?: it.uid} (${position + 1}) is needed")) }
                }
            } else {
                required.filter { isEmptyValue(storedValue(it.uid, null, null)?.value) }
                    .forEach { errors.add(ValidationError(it.uid, null, "${it.properties.label.value ?: it.uid} is needed")) }
            }
        }
        validationErrors.forEach { (key, message) ->
            val parts = key.split("/")
            errors.add(if (parts.size == 3) ValidationError(parts[2], parts[0], message) else ValidationError(key, null, message))
        }
        return errors
    }

    /**
     * Whether the cells hold something to save: a control with a value, or a Toggle that the rules
     * show. parentFormUId names the parent form of a child record; it does not change the check.
     */
    suspend fun validateSection(cellList: ArrayList<DapCell>, parentFormUId: String): Boolean =
        cellList.filterIsInstance<DapCell.Control>().any { cell ->
            if (cell.control.controlType == "Toggle") getIndividualProperties(cell.control.uid)?.visible == true
            else !isEmptyValue(storedValue(cell.control.uid, cell.repeaterUid, cell.position)?.value)
        }

    /** Rows added on the screen are rows of the record from now on; a duplicate's rows get their own uids. */
    fun changeAddStatusForRepeaterRecords(isDuplicateData: Boolean) {
        repeaters().forEach { section ->
            rowsOf(section.uid).forEach { row ->
                if (row.action == "Add") row.action = null
                if (isDuplicateData) row.uid = UUID.randomUUID().toString()
            }
        }
    }

    /** removeExcessValues, and each row keeps only the values of its repeater's controls. */
    fun removeExcessValuesForSave() {
        removeExcessValues()
        repeaters().forEach { section ->
            rowsOf(section.uid).forEach { row ->
                row.values?.retainAll { value -> section.controls.any { it.uid == value.controlUid } }
            }
        }
    }

    /** Numeric values given as text are stored as numbers; an Integer control's value as a whole number. */
    fun checkNumericControlsFormat() {
        fun format(control: DapControl, value: DapControlValue) {
            val number = value.value?.toString()?.toBigDecimalOrNull() ?: return
            value.value = LazilyParsedNumber(
                if (control.dataType == "Integer") number.setScale(0, java.math.RoundingMode.HALF_UP).toPlainString() else number.stripTrailingZeros().toPlainString()
            )
        }
        content?.sections?.forEach { section ->
            section.controls.filter { it.controlType == "Numeric" }.forEach { control ->
                if (section.dataType == "Repeater") {
                    rowsOf(section.uid).forEach { row -> getDapControlValueFromRepeaterRecord(control.uid, row.values)?.let { format(control, it) } }
                } else {
                    storedValue(control.uid, null, null)?.let { format(control, it) }
                }
            }
        }
    }

    /** Controls of the system-defined sections of type UpdatedBy and UpdatedDate take who updated the record and when. */
    fun setUpdatedInfoToSystemGeneratedSection(userId: Int, date: String) {
        content?.sections?.filter { it.isSystemDefined() }?.flatMap { it.controls }?.forEach { control ->
            when (control.controlType) {
                "UpdatedBy" -> setDapControlValue(control.uid, DapControlValue(control.uid, userId, control.dataType))
                "UpdatedDate" -> setDapControlValue(control.uid, DapControlValue(control.uid, date, control.dataType))
            }
        }
    }

    /** A copy of the record to send: of a saved record (values, as stored before), only the values that changed; a new one whole. */
    fun removeExcessValuesForOutbox(values: ArrayList<DapControlValue>?): DapFormData? {
        val record = data ?: return null
        val sent = dapGson.fromJson(dapGson.toJson(record), DapFormData::class.java)
        if (values != null && savedRecord) {
            sent.values?.removeAll { value -> values.any { it.controlUid == value.controlUid && dapGson.toJson(it.value) == dapGson.toJson(value.value) } }
        }
        return sent
    }

    /** The record's values without the rows marked "Delete"; markSaved also makes the rows added on the screen rows of the record. */
    fun removeDeletedRepeaterRecords(markSaved: Boolean): List<DapControlValue>? {
        repeaters().forEach { section ->
            val rows = rowsOf(section.uid)
            rows.removeAll { it.action == "Delete" }
            if (markSaved) rows.forEach { if (it.action == "Add") it.action = null }
        }
        return data?.values
    }

    /** Takes the rows marked "Delete" out of the record recordUid's repeaters; predefined records keep theirs. */
    fun removeRecordWithUid(recordUid: String, predefined: Boolean) {
        if (recordUid == data?.uid && !predefined) removeDeletedRepeaterRecords(false)
    }

    /**
     * Forgets the set-action records of recordUid whose row is gone; of a predefined record, those
     * made for the record itself.
     */
    fun deleteRecord(recordUid: String, predefined: Boolean) {
        if (recordUid != data?.uid) return
        val rows = rowUids()
        setActionRecords.removeAll { if (predefined) it.parentRecordUid == null else it.parentRecordUid != null && it.parentUid !in rows }
    }

    /** The uids of the rows of every repeater of the record. */
    fun rowUids(): List<String?> =
        repeaters().flatMap { rowsOf(it.uid) }.map { it.uid }

    /** Works out the rules again on the record as it now is. */
    fun populateCurrentRecordData() {
        ruleStates.clear()
        checkActions(null, savedRecord)
    }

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
