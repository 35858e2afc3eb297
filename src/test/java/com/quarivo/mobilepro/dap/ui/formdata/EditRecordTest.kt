/*
 * Robolectric tests of the editing side of FormDataViewModel on one stored record: writing control
 * values, running form actions and default-value formulas, auto-populating controls from lookup
 * rows, clearing dependent and masked fields, and clearing fields by a form's copy rule.
 * openRecord seeds two Sites lookup rows and one custom Zones row, stores a form with a Repeater
 * section and a record with one repeater row, and opens it. Each test then reads rendered cells
 * through cell, stored values through stored, and values of the first repeater row through
 * rowValue. A cell's value and the stored value are separate: a test sets the cell and then asks
 * the model to write it into the record.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.MutableLiveData
import com.google.gson.internal.LazilyParsedNumber
import com.quarivo.mobilepro.dap.await
import com.quarivo.mobilepro.dap.control
import com.quarivo.mobilepro.dap.form
import com.quarivo.mobilepro.dap.launch
import com.quarivo.mobilepro.dap.model
import com.quarivo.mobilepro.dap.record
import com.quarivo.mobilepro.dap.section
import com.quarivo.mobilepro.dap.store
import com.quarivo.mobilepro.dap.store.entities.metadata.CopyRule
import com.quarivo.mobilepro.dap.store.entities.metadata.DapAction
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRepeaterRecord
import com.quarivo.mobilepro.dap.store.entities.metadata.UniqueConfig
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.AnyProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.AutoPopulateProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.BooleanProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.FilterProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.NumberProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.dap.waitFor
import dao.DapFormCustomLookupDao
import dao.DapFormLookupDao
import dao.DapLookupRow
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditRecordTest {

    /**
     * Replaced by openRecord before each test; every helper below reads through it.
     */
    private lateinit var model: FormDataViewModel

    /**
     * Builds an auto-populate property from "target=Column" pairs: the text before the first '='
     * names the control to fill and the text after names the lookup column to copy, so
     * "manager=Manager" fills manager from the row's Manager field, which the auto-populate test
     * sees as Ann.
     */
    private fun fill(vararg columns: String) =
        AutoPopulateProperty(value = true, valueDataSource = columns.map { mapOf("Key" to it.substringBefore('='), "Value" to it.substringAfter('=')) })

    @Before
    fun openRecord() {
        val koin = GlobalContext.get()
        // Row 1 has every column site copies; row 2 lacks Opened and Tag, and the update test only
        // checks the manager it does carry.
        koin.get<DapFormLookupDao>().insert(DapLookupRow(1, "Sites", """{"Name":"North","Manager":"Ann","Count":"3","Opened":"Jan 5, 2026","Tag":"t1"}"""))
        koin.get<DapFormLookupDao>().insert(DapLookupRow(2, "Sites", """{"Name":"South","Manager":"Cy","Count":"4"}"""))
        // Custom rows are keyed by a string id, matching zone's String data type and its
        // useCustomDataSource flag.
        koin.get<DapFormCustomLookupDao>().insert("z1", "Zones", """{"Name":"Dock","Manager":"Bo","Capacity":"3.14159"}""")
        // Site lookups come from Sites shown by Name, and choosing a row copies four of its
        // columns into manager, count, opened and tags.
        val sites: DapControlProperties.() -> Unit = {
            dataSource = StringProperty(value = "Sites"); dataSourceDisplayField = StringProperty(value = "Name")
            autopopulate = fill("manager=Manager", "count=Count", "opened=Opened", "tags=Tag")
        }
        // The double control's default is a formula over count, recomputed when count changes: a
        // count of 3 gives 6.
        val content = form(
            "form-edit",
            section(
                "sec", control("site", "DropDownList", "Integer", sites),
                control("zone", "DropDownList", "String") {
                    dataSource = StringProperty(value = "Zones"); dataSourceDisplayField = StringProperty(value = "Name")
                    // Zone also writes manager, so picking a zone overwrites what site put there;
                    // Capacity 3.14159 goes into capacity, whose roundOffDigits of 2 stores 3.14.
                    useCustomDataSource = BooleanProperty(value = true); autopopulate = fill("manager=Manager", "capacity=Capacity")
                },
                control("manager", "TextBox"), control("count", "Numeric", "Integer"),
                control("capacity", "Numeric", "Decimal") { roundOffDigits = NumberProperty(value = 2) },
                control("double", "Numeric", "Decimal") { defaultValue = AnyProperty(value = "{count} * 2") },
                control("opened", "Date", "DateTime"), control("tags", "MultipleChoice"),
                control("area", "DropDownList", "Integer") { parentControl = StringProperty(value = "site") },
                control("spot", "DropDownList", "Integer") { parentControl = StringProperty(value = "area") },
                control("secret", "TextBox") { mask = BooleanProperty(value = true) },
                control("note", "TextBox"), control("flag", "TextBox"), control("safe", "Toggle", "Boolean")
            ),
            section(
                "rep", control("rsite", "DropDownList", "Integer") {
                    // Inside the repeater, auto-populate writes rmanager in the same row, not at
                    // the top level.
                    dataSource = StringProperty(value = "Sites"); dataSourceDisplayField = StringProperty(value = "Name"); autopopulate = fill("rmanager=Manager")
                },
                control("rmanager", "TextBox"), control("rsecret", "TextBox") { mask = BooleanProperty(value = true) }, dataType = "Repeater"
            ),
            section("other", control("remark", "TextBox"))
        ).apply {
            // Rules on count: equal to 3 hides note and disables remark, and any non-empty count
            // sets flag to "counted"; the update test sees remark enabled again once count becomes
            // 4.
            actions = arrayListOf(
                DapAction("count", "Eq", 3, "Hide", arrayListOf("note")),
                DapAction("count", "Eq", 3, "Disable", arrayListOf("remark")),
                DapAction("count", "NotEmpty", null, "Set", arrayListOf("flag"), "counted")
            )
        }
        // The row selects site 1 and holds a masked rsecret, so the masking tests can check a
        // value inside a row.
        val row = DapRepeaterRecord("row-1", null, arrayListOf(DapControlValue("rsite", 1), DapControlValue("rsecret", "pin")))
        // area and spot give the dependent-field tests values to clear; note and remark give the
        // masking and copy-rule tests values to watch.
        store(
            content,
            record(
                "rec-e", "form-edit", "site" to 1, "area" to 7, "spot" to 8, "secret" to "hidden", "note" to "n", "remark" to "r", "safe" to true,
                "rep" to arrayListOf(row)
            )
        )
        model = launch("form-edit", "rec-e").model()
    }

    /**
     * Position is null for top-level cells and the row index for cells inside a repeater; first
     * throws when the cell is hidden, so the action test uses none to check a hidden control.
     */
    private fun cell(uid: String, row: Int? = null) =
        model.formDataWithContentLiveData.value!!.filterIsInstance<DapCell.Control>().first { it.control.uid == uid && it.position == row }

    /**
     * What the record holds for a top-level control, which can differ from what its cell shows.
     */
    private fun stored(uid: String) = model.formDataWithContent!!.getDapControlValue(uid).value

    /**
     * Null when the first repeater row has no entry for the uid.
     */
    private fun rowValue(uid: String) =
        model.formDataWithContent!!.anyAsRepeaterValue(stored("rep"))[0].values!!.firstOrNull { it.controlUid == uid }?.value

    @Test
    fun updateValueStoresTheValueOrAnswersTheRefusal() {
        val note = cell("note").apply { value.value = "hello" }
        assertEquals(Resource.success(true), model.updateValue(note, true).await())
        assertEquals("hello", stored("note"))

        val count = cell("count").apply { value.value = "many" }
        val refused = model.updateValue(count, true).await()
        assertEquals(Resource.Status.ERROR, refused.status)
        assertNull(stored("count"))

        val secret = cell("secret")
        assertEquals(false, model.getStatusOfFieldUnMask(secret))
        secret.value.value = "new"
        model.updateValue(secret, true).await()
        assertEquals(true, model.getStatusOfFieldUnMask(secret))
    }

    @Test
    fun updateValueActionRunsTheRulesAndRepublishesOnlyOnAChange() {
        val content = model.formDataWithContent!!
        val result = MutableLiveData<Boolean>()
        val count = cell("count").apply { value.value = LazilyParsedNumber("3") }

        runBlocking { UpdateValueAction(content, count, true, model, result)() }

        assertEquals(true, result.value)
        assertTrue(count.control.modified)
        // The Hide action removes note's cell from the published list.
        assertTrue(model.formDataWithContentLiveData.value!!.none { it is DapCell.Control && it.control.uid == "note" })
        assertEquals(LazilyParsedNumber("6"), stored("double"))
        // With canUpdateData false the control reads as disabled anyway (see the permission test
        // in OpenRecordTest), so it is set true to isolate the Disable action.
        content.data!!.userPermissions.canUpdateData = true
        assertEquals(false, model.getStatusOfControl(cell("remark")))
        runBlocking { UpdateValueAction(content, cell("count").apply { value.value = LazilyParsedNumber("4") }, true, model, MutableLiveData())() }
        assertEquals(true, model.getStatusOfControl(cell("remark")))

        // Switching site from 1 to 2 copies row 2's Manager (Cy) and clears area, whose
        // parentControl is site.
        val site = cell("site").apply { value.value = LazilyParsedNumber("2") }
        runBlocking { UpdateValueAction(content, site, true, model, result)() }
        assertEquals("Cy", stored("manager"))
        assertNull(stored("area"))

        val again = MutableLiveData<Boolean>()
        runBlocking { UpdateValueAction(content, cell("site"), true, model, again)() }
        assertNull(again.value)
    }

    @Test
    fun changeValueBasedOnControlUidStoresNumbersAsIntsAtTheTopOrInARow() {
        model.changeValueBasedOnControlUid("tags", arrayListOf("1", "2"), -1)
        assertEquals(listOf(1, 2), stored("tags"))
        model.changeValueBasedOnControlUid("tags", arrayListOf("a"), -1)
        assertEquals(listOf("a"), stored("tags"))
        model.changeValueBasedOnControlUid("rmanager", arrayListOf("x"), 0)
        assertEquals(listOf("x"), rowValue("rmanager"))
    }

    @Test
    fun autoPopulateFillsByIdByKeyAndInARepeaterRow() {
        val site = model.formDataWithContent!!.getControl("site") as DapControl
        assertTrue(runBlocking { model.checkAutoPopulate(site, null, true) })
        assertEquals("Ann", stored("manager"))
        assertEquals(LazilyParsedNumber("3"), stored("count"))
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).parse("Jan 5, 2026"), stored("opened"))
        assertEquals(listOf("t1"), stored("tags"))
        assertEquals(LazilyParsedNumber("6"), stored("double"))
        assertEquals("counted", stored("flag"))

        // The zone value is put in the record first because checkAutoPopulate is given only the
        // control, not a value.
        model.formDataWithContent!!.setDapControlValue("zone", DapControlValue("zone", "z1"))
        assertTrue(runBlocking { model.checkAutoPopulate(model.formDataWithContent!!.getControl("zone") as DapControl, null, true) })
        assertEquals("Bo", stored("manager"))
        assertEquals(LazilyParsedNumber("3.14"), stored("capacity"))

        // Position 0 fills rmanager inside the first repeater row.
        runBlocking { model.checkAutoPopulate(model.formDataWithContent!!.getControl("rsite") as DapControl, 0, true) }
        assertEquals("Ann", rowValue("rmanager"))

        // note has no auto-populate, so the answer is false.
        assertFalse(runBlocking { model.checkAutoPopulate(model.formDataWithContent!!.getControl("note") as DapControl, null, true) })
    }

    @Test
    fun refreshControlsOnRecordCreationPopulatesANewRecordWithAndWithoutAFilter() {
        val formData = model.formDataWithContent!!
        formData.savedRecord = false
        val site = cell("site")
        site.control.properties.defaultValue.value = 1

        model.refreshControlsonRecordCreation(site)
        waitFor { stored("manager") == "Ann" }

        // Clearing manager makes the second wait prove the filtered lookup filled it again; the Eq
        // filter on North still admits row 1.
        formData.setDapControlValue("manager", DapControlValue("manager", null))
        site.control.properties.dataSourceFilter = FilterProperty(value = arrayListOf(Value("Eq", "", "Name", listOf("North"), "")))
        model.refreshControlsonRecordCreation(site)
        waitFor { stored("manager") == "Ann" }

        // For the custom Zones source, a NotEq filter on a name no zone has keeps z1, so manager
        // becomes Bo.
        formData.setDapControlValue("zone", DapControlValue("zone", "z1"))
        val zone = cell("zone").apply { value.value = "z1" }
        zone.control.properties.defaultValue.value = "z1"
        zone.control.properties.dataSourceFilter = FilterProperty(value = arrayListOf(Value("NotEq", "", "Name", listOf("Pier"), "")))
        model.refreshControlsonRecordCreation(zone)
        waitFor { stored("manager") == "Bo" }
    }

    @Test
    fun dependentFieldsAreResetAndCleared() {
        val site = cell("site")
        assertTrue(model.checkAndResetDependentFields(site))
        assertNull(stored("area"))
        assertNull(stored("spot"))
        assertFalse(model.checkAndResetDependentFields(site))

        model.formDataWithContent!!.setDapControlValue("area", DapControlValue("area", 9))
        // getControls returns area and spot, the controls with a parentControl, in form order.
        assertEquals(listOf("area", "spot"), model.getControls().map { it.uid })
        model.clearControls(model.getControls(), site)
        assertNull(stored("area"))

        model.checkUpdateNullsToSystemIdforaDuplicateRecord("note", cell("note").control)
        assertNull(stored("note"))

        // Until setControlInformationInViewModel writes the cell into the record the change check
        // answers false; afterwards, given the new value, it answers true.
        val remark = cell("remark").apply { value.value = "changed" }
        assertFalse(model.checkIfValueInControlIsChanged(remark, "r"))
        model.setControlInformationInViewModel(remark, true)
        assertEquals("changed", stored("remark"))
        assertTrue(model.checkIfValueInControlIsChanged(remark, "changed"))

        assertEquals("site,area", model.getLablesFromUid(arrayListOf("site", "area")))
    }

    @Test
    fun maskedControlsAreFoundShownAndCleared() {
        val cells = model.formDataWithContentLiveData.value!!
        assertTrue(model.checkMaskingControlsAreAvaialbleOrNot(cells))
        assertEquals(2, model.checkMaskingControlsAreAvaialbleOrNotCount(cells))
        assertEquals(true, model.checkMaskedControlIsAvaialbleOrNot("form-edit", arrayListOf("note", "secret")).await())
        assertEquals(false, model.checkMaskedControlIsAvaialbleOrNot("form-edit", arrayListOf("note")).await())

        // A file control made here, outside the form; unmasking it stores its file info under its
        // uid.
        val fileControl = control("files", "FileUpload") { mask = BooleanProperty(value = true) }
        val file = DapCell.FileControl(fileControl, DapFileInfo("f-1", name = "a.jpg"))
        assertEquals(false, model.getStatusOfFieldUnMaskFileUpload(file))
        model.updateValueForMaskingFileUpload(file)
        assertEquals(true, model.getStatusOfFieldUnMaskFileUpload(file))
        assertEquals("a.jpg", model.formDataWithContent!!.anyAsDapFileInfoValue(stored("files"))[0].name)

        model.updateValueForMasking(cell("secret"), false)
        assertEquals(true, model.getStatusOfFieldUnMask(cell("secret")))

        // Clearing masked values leaves top-level secret null but an empty string inside the
        // repeater row, and leaves note untouched.
        model.removeAllMaskingControlValues(cells, true)
        waitFor { stored("secret") == null && rowValue("rsecret") == "" }
        assertEquals("n", stored("note"))
    }

    @Test
    fun removeSectionWiseFieldClearsWhatTheCopyRuleSays() {
        val content = model.formDataWithContent!!.content!!
        content.copyRule = CopyRule("CopyEverythingExcept", arrayListOf("sec"))
        content.uniqueConfig = UniqueConfig(arrayListOf("remark"))
        GlobalContext.get().get<dao.DapFormContentDao>().save(content)
        val cells = model.formDataWithContentLiveData.value!!

        model.removeSectionWiseField(cells, true)

        waitFor { stored("note") == null }
        assertNull(stored("secret"))
        assertEquals(false, (cells.first { it is DapCell.Control && it.control.uid == "safe" } as DapCell.Control).value.value)
        assertNull(stored("remark"))
        assertEquals(1, model.formDataWithContent!!.anyAsRepeaterValue(stored("rep")).size)
    }

    @Test
    fun removeSectionWiseFieldWithAnotherRuleClearsTheSectionsItDoesNotName() {
        val content = model.formDataWithContent!!.content!!
        content.copyRule = CopyRule("CopyOnly", arrayListOf("sec"))
        GlobalContext.get().get<dao.DapFormContentDao>().save(content)

        model.removeSectionWiseField(model.formDataWithContentLiveData.value!!, true)

        waitFor { stored("remark") == null && stored("rep") == null }
        assertEquals("n", stored("note"))
    }
}
