/*
 * Robolectric tests of how FormDataViewModel opens records: loading a form with its record,
 * building a new record or a duplicate, applying audit and incident defaults, permission checks,
 * turning values into display text, and button and saved-state queries. Most tests start from
 * storeForm, which holds form-inspection and record rec-1001 as the assertions show. reopen clears
 * the loaded record and reruns queryFormDataWithContentAsCells with chosen arguments, so one
 * launched model can be reloaded as a new, duplicated or locked record. FieldMappingRepository
 * rows link entity fields such as Employee or IncidentTypes to control uids, which the audit,
 * incident and module-permission tests depend on.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.internal.LazilyParsedNumber
import com.quarivo.mobilepro.dap.await
import com.quarivo.mobilepro.dap.control
import com.quarivo.mobilepro.dap.form
import com.quarivo.mobilepro.dap.launch
import com.quarivo.mobilepro.dap.model
import com.quarivo.mobilepro.dap.record
import com.quarivo.mobilepro.dap.section
import com.quarivo.mobilepro.dap.setPreference
import com.quarivo.mobilepro.dap.store
import com.quarivo.mobilepro.dap.storeForm
import com.quarivo.mobilepro.dap.store.entities.metadata.AccessKey
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlWithDataHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataUserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.FormSummeryItem
import com.quarivo.mobilepro.dap.store.entities.metadata.NavigationControl
import com.quarivo.mobilepro.dap.store.entities.metadata.UniqueConfig
import com.quarivo.mobilepro.dap.store.entities.metadata.UserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.getControl
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.AnyProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.BooleanProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.dap.waitFor
import com.quarivo.mobilepro.data.common.FieldMappings
import dao.DapFormContentDao
import dao.DapFormCustomLookupDao
import dao.DapFormDataDao
import dao.DapFormLookupDao
import dao.DapLookupRow
import dates.DateStrings
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import managers.FieldMappingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenRecordTest {

    private val koin get() = GlobalContext.get()

    /** Loads the model's record again with these arguments of queryFormDataWithContentAsCells. */
    private fun FormDataViewModel.reopen(
        isChildRecord: Boolean = true, audit: Boolean = false, thisAuditFor: String = "", employees: ArrayList<String>? = null,
        userUid: String = "", leadAuditors: ArrayList<String>? = null, ims: Boolean = false, locked: Boolean = false,
        incident: String = "", incidentTypes: ArrayList<Int>? = null, entity: String = ""
    ): FormDataWithContent {
        clearFromDataWithContent()
        // join waits for the query job, so formDataWithContent read next is the record just built.
        runBlocking {
            queryFormDataWithContentAsCells(isChildRecord, null, audit, thisAuditFor, employees, userUid, leadAuditors, ims, locked, incident, incidentTypes, entity).join()
        }
        return formDataWithContent!!
    }

    /**
     * Links an entity's field to a control uid in the field mapping store.
     */
    private fun mapping(id: Long, entityId: String, entityName: String, field: String, controlUid: String) =
        koin.get<FieldMappingRepository>().insert(FieldMappings(id, entityId, entityName, field, controlUid))

    @Test
    fun queryFormDataWithContentGivesTheFormWithItsTypesCorrected() {
        storeForm()
        val model = launch("form-inspection", "rec-1001").model()
        var content: DapFormContent? = null

        model.queryFormDataWithContent { content = it }
        waitFor { content != null }

        assertEquals("Decimal", (content!!.getControl("ctl-count") as DapControl).dataType)
        assertEquals("Integer", (koin.get<DapFormContentDao>().getFormContentByUid("form-inspection")!!.getControl("ctl-count") as DapControl).dataType)
    }

    @Test
    fun queryFormDataWithContentAnswersARecordAMissingRecordAndAMissingForm() {
        storeForm()
        val model = launch("form-inspection", "rec-1001").model()
        fun query(formUid: String, dataUid: String, blankWhenEmpty: Boolean = false): List<Any?> {
            var result: List<Any?>? = null
            model.queryFormDataWithContent(formUid, dataUid, blankWhenEmpty) { cells, summary, title, formId, recordId ->
                result = listOf(cells, summary, title, formId, recordId)
            }
            waitFor { result != null }
            return result!!
        }

        val stored = query("form-inspection", "rec-1001")
        assertEquals(9, (stored[0] as List<*>).size)
        assertEquals(FormSummeryItem("Site", "North yard"), (stored[1] as List<*>)[0])
        assertEquals(FormSummeryItem("Photos", "gate.jpg"), (stored[1] as List<*>)[3])
        assertEquals(listOf("Site inspection", "form-inspection", "rec-1001"), stored.drop(2))
        assertTrue(koin.get<DapFormDataDao>().getFormDataByUid("rec-1001") != null)
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>(), "Site inspection", "form-inspection", "rec-missing"), query("form-inspection", "rec-missing"))

        koin.get<DapFormDataDao>().save(DapFormData("rec-orphan", "form-gone"))
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>(), "", "", "rec-orphan"), query("form-gone", "rec-orphan"))

        koin.get<DapFormDataDao>().save(DapFormData("rec-blank", "form-inspection"))
        assertEquals(emptyList<Any>(), query("form-inspection", "rec-blank")[1])
        assertEquals(listOf(FormSummeryItem(" ", " ")), query("form-inspection", "rec-blank", true)[1])
    }

    @Test
    fun queryFormDataWithContentAsCellsOpensANewRecordADuplicateAndALockedIncident() {
        storeForm()
        koin.get<DapFormDataDao>().save(koin.get<DapFormDataDao>().getFormDataByUid("rec-1001")!!.apply {
            userPermissions = FormDataUserPermissions(canDeleteData = true, canCreateData = false, canUpdateData = false)
        })
        val model = launch("form-inspection", "rec-1001").model()
        assertTrue(model.formDataWithContent!!.savedRecord)

        koin.get<DapFormContentDao>().save(koin.get<DapFormContentDao>().getFormContentByUid("form-inspection")!!.apply {
            (getControl("ctl-score") as DapControl).properties.defaultValue = AnyProperty(value = "{ctl-half} * 2")
            sections!![0].controls.add(control("ctl-half", "Numeric", "Decimal") { defaultValue = AnyProperty(value = 4.5) })
        })
        // With isChildRecord false a new record is made with a new uid and defaults only:
        // ctl-score's formula reads ctl-half's default 4.5 and gives 9, and ctl-site stays empty.
        val fresh = model.reopen(isChildRecord = false)
        assertNotEquals("rec-1001", fresh.data!!.uid)
        assertEquals(LazilyParsedNumber("9"), fresh.getDapControlValue("ctl-score").value)
        assertNull(fresh.getDapControlValue("ctl-site").value)
        assertFalse(fresh.savedRecord)

        // With the duplicate check on, reopening copies the values under a new uid, marks the copy
        // unsynced and unsaved, and grants create permission while delete and update stay as
        // stored.
        model.setDuplicateCheck(true)
        val copy = model.reopen()
        assertNotEquals("rec-1001", copy.data!!.uid)
        assertEquals("North yard", copy.getDapControlValue("ctl-site").value)
        assertFalse(copy.data!!.isSynced)
        assertFalse(copy.savedRecord)
        assertEquals(FormDataUserPermissions(canDeleteData = true, canCreateData = true, canUpdateData = false), copy.data!!.userPermissions)

        model.setDuplicateCheck(false)
        // A locked reopen removes all three permissions.
        assertEquals(FormDataUserPermissions(false, false, false), model.reopen(locked = true).data!!.userPermissions)
    }

    @Test
    fun offlineTheOpenedDuplicateIsKeptInTheStore() {
        storeForm()
        val model = launch("form-inspection", "rec-1001").model()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)

        model.setDuplicateCheck(true)
        val copyUid = model.reopen().data!!.uid!!

        waitFor { koin.get<DapFormDataDao>().getFormDataByUid(copyUid) != null }
        assertEquals("North yard", koin.get<DapFormDataDao>().getFormDataByUid(copyUid)!!.values!!.first { it.controlUid == "ctl-site" }.value)

        // After uniqueConfig names ctl-site, a plain reopen reports delete-only permissions.
        koin.get<DapFormContentDao>().save(koin.get<DapFormContentDao>().getFormContentByUid("form-inspection")!!.apply { uniqueConfig = UniqueConfig(arrayListOf("ctl-site")) })
        model.setDuplicateCheck(false)
        assertEquals(FormDataUserPermissions(canDeleteData = true, canCreateData = false, canUpdateData = false), model.reopen().data!!.userPermissions)
    }

    @Test
    fun correctTypesFillsTheAuditFieldsForASupervisor() {
        store(form("form-audit", section("sec-a", control("emp", "DropDownList", "Integer"), control("for", "MultipleChoice"),
            control("auid", "TextBox"), control("lead", "DropDownList", "Integer"))), record("rec-a", "form-audit"))
        listOf("Employee" to "emp", "ThisAuditFor" to "for", "AuditUID" to "auid", "LeadAuditor" to "lead").forEachIndexed { i, (field, uid) ->
            mapping(i + 1L, "E-AUD", "Audit Acknowledgement", field, uid)
        }
        val model = launch("form-audit", "rec-a").model()

        val content = model.reopen(audit = true, thisAuditFor = "PRG-1", employees = arrayListOf("11", "12"), userUid = "U-9", leadAuditors = arrayListOf("21")).content!!

        fun properties(uid: String) = (content.getControl(uid) as DapControl).properties
        assertEquals(UserPermissions(true, true, true, true, true, true), content.userPermissions)
        assertEquals(listOf(Value("Eq", "", "Id", listOf("11", "12"), "")), properties("emp").dataSourceFilter.value)
        assertEquals(listOf("PRG-1"), properties("for").defaultValue.value)
        assertEquals("U-9", properties("auid").defaultValue.value)
        assertEquals(listOf(Value("Eq", "", "Id", listOf("21"), "")), properties("lead").dataSourceFilter.value)
    }

    @Test
    fun correctTypesSetsTheIncidentDefaultsForAnEmployeeSelfRegister() {
        store(form("form-ims", section("sec-i", control("inc", "TextBox"), control("types", "MultipleChoice", "Integer"))), record("rec-i", "form-ims"))
        mapping(1, "E-INC", "Incident", "IncidentUID", "inc")
        mapping(2, "E-INC", "Incident", "IncidentTypes", "types")
        val model = launch("form-ims", "rec-i").model()

        val content = model.reopen(ims = true, locked = true, incident = "INC-5", incidentTypes = arrayListOf(3, 1, 3, 2), entity = "E-INC").content!!

        assertEquals(UserPermissions(true, true, true, false, true, true), content.userPermissions)
        assertEquals("INC-5", (content.getControl("inc") as DapControl).properties.defaultValue.value)
        assertEquals(listOf(3, 1, 2), (content.getControl("types") as DapControl).properties.defaultValue.value)
    }

    @Test
    fun permissionsOnlyAvailabilitySourceAndFormPermissions() {
        storeForm()
        koin.get<DapFormDataDao>().save(DapFormData("rec-src", "form-inspection", sourceUid = "SRC-1"))
        val model = launch("form-inspection", "rec-1001").model()

        val cells = model.getFormdataContentPermissionsOnly("rec-1001").await()
        assertEquals("ctl-site", (cells[0] as DapCell.Control).control.uid)
        assertNull((cells[0] as DapCell.Control).value.value)
        assertTrue(model.getFormdataContentPermissionsOnly("rec-none").await().isEmpty())

        val answers = mutableListOf<Any?>()
        model.getRecordIsAvaialableOrNotCheck("rec-1001") { answers.add(it) }
        model.getRecordIsAvaialableOrNotCheck("rec-none") { answers.add(it) }
        model.getFormUidBySourceUIDNew("SRC-1") { answers.add(it) }
        model.getFormUidBySourceUIDNew("SRC-2") { answers.add(it) }
        model.getUsesPermissionByFormUid("form-inspection") { answers.add(it) }
        waitFor { answers.size == 5 }
        assertEquals(
            setOf(true, false, "form-inspection", "", UserPermissions(true, true, true, true, true, true)),
            answers.toSet()
        )
    }

    @Test
    fun getStringValueShowsEachControlTypeAsText() {
        storeForm()
        koin.get<DapFormLookupDao>().insert(DapLookupRow(1, "Sites", """{"Name":"North","IsActive":true}"""))
        koin.get<DapFormLookupDao>().insert(DapLookupRow(2, "Sites", """{"Name":"Old","IsActive":false}"""))
        koin.get<DapFormLookupDao>().insert(DapLookupRow(7, "Users", """{"FullName":"Ann Lee"}"""))
        koin.get<DapFormCustomLookupDao>().insert("a1", "Areas", """{"Name":"Dock","IsActive":1}""")
        val model = launch("form-inspection", "rec-1001").model()
        fun text(control: DapControl, value: Any?) = runBlocking { model.getStringValue(control, value) }
        val sites: DapControlProperties.() -> Unit = { dataSource = StringProperty(value = "Sites"); dataSourceDisplayField = StringProperty(value = "Name") }
        val areas: DapControlProperties.() -> Unit = {
            dataSource = StringProperty(value = "Areas"); dataSourceDisplayField = StringProperty(value = "Name"); useCustomDataSource = BooleanProperty(value = true)
        }
        val old = "<strike><font color='#757575'>Old</font></strike>"
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
        val longAgo = Date(0)

        assertEquals("abc", text(control("t", "TextArea"), "abc"))
        assertEquals("12.35", text(control("n", "Numeric", "Decimal"), LazilyParsedNumber("12.346")))
        assertEquals("12", text(control("n", "Numeric", "Integer"), LazilyParsedNumber("12")))
        assertEquals("Today", text(control("d", "Date", "DateTime"), Date()))
        assertEquals("Yesterday", text(control("d", "Date", "DateTime"), yesterday))
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).format(longAgo), text(control("d", "Date", "DateTime"), longAgo))
        assertEquals("Today", text(control("d", "Date", "DateTime"), DateStrings.format(Date())))
        assertEquals("09:05", text(control("h", "Time", "Integer"), LazilyParsedNumber("545")))
        assertEquals("Safe: Yes", text(control("Safe", "Toggle", "Boolean"), true))
        assertEquals("Safe: No", text(control("Safe", "Toggle", "Boolean"), null))
        assertEquals("North", text(control("s", "DropDownList", "Integer", sites), LazilyParsedNumber("1")))
        assertEquals(old, text(control("s", "SingleAutoComplete", "Integer", sites), 2))
        assertEquals("Dock", text(control("a", "DropDownList", "String", areas), "a1"))
        assertNull(text(control("a", "DropDownList", "String", areas), 5))
        assertEquals("North, $old", text(control("m", "MultipleChoice", "Integer", sites), arrayListOf(LazilyParsedNumber("1"), 2)))
        assertEquals("Dock", text(control("m", "MultiAutoComplete", "String", areas), arrayListOf("a1")))
        assertEquals("File Upload : 2", text(control("f", "FileUpload"), arrayListOf(DapFileInfo("x"), DapFileInfo("y"))))
        assertEquals("[1, 2]", text(control("g", "Signature"), listOf(1, 2)))

        // A null value gives an empty string, a stored date string is parsed before formatting,
        // and getUsername reads FullName from the Users lookup.
        assertEquals("", model.getValueAsStringLiveData(ControlWithDataHolder(control("t", "TextBox"), DapControlValue("t", null))).await())
        assertEquals(text(control("d", "Date", "DateTime"), longAgo), model.getValueAsStringLiveData(ControlWithDataHolder(control("d", "Date"), DapControlValue("d", "1970-01-01T00:00:00"))).await())
        assertEquals("Ann Lee", model.getUsername(7).await())
    }

    @Test
    fun formStateButtonsPermissionsAndSavedStatus() {
        storeForm()
        mapping(75, "E-INC", "Incident", "IncidentTypes", "ctl-site")
        // The current user read from preferences has the Auditor role that the access keys below
        // are checked against.
        setPreference("CurrentUser", """{"Id":4,"Roles":["Auditor"]}""")
        val model = launch("form-inspection", "rec-1001").model()
        val content = model.formDataWithContent!!.content!!
        val exportProperties = DapControlProperties(visible = BooleanProperty(value = true))
        content.navigationControls = arrayListOf(
            NavigationControl("nav-save", "btnSave", DapControlProperties(label = StringProperty(value = "Submit"))),
            NavigationControl("nav-export", "btnExport", exportProperties)
        )
        // The save button takes the label of the btnSave navigation control.
        assertEquals("Submit", model.getSaveButtonName())

        // The export button shows unless hidden: a key for another role changes nothing, a Hide
        // key for Auditor hides it, a Show key shows it, and the control's own visible false hides
        // it even under a Show key.
        assertTrue(model.getPdfButtonVisibleorNot())
        content.accessKeys = arrayListOf(AccessKey(controls = arrayListOf("nav-export"), roles = arrayListOf("Manager"), action = "Hide"))
        assertTrue(model.getPdfButtonVisibleorNot())
        content.accessKeys!![0].roles = arrayListOf("Auditor")
        assertFalse(model.getPdfButtonVisibleorNot())
        content.accessKeys!![0].action = "Show"
        assertTrue(model.getPdfButtonVisibleorNot())
        exportProperties.visible.value = false
        assertFalse(model.getPdfButtonVisibleorNot())

        val site = model.formDataWithContentLiveData.value!!.first() as DapCell.Control
        // Control status and update permission follow the record's canUpdateData.
        assertEquals(true, model.getStatusOfControl(site))
        assertTrue(model.checkUpdatePermission())
        model.formDataWithContent!!.data!!.userPermissions.canUpdateData = false
        assertEquals(false, model.getStatusOfControl(site))
        assertFalse(model.checkUpdatePermission())

        // saveEnabletofalse marks the record unsaved, after which checkUpdatePermission answers
        // true although canUpdateData is still false.
        assertEquals(true, model.getRecordSavedStatus())
        runBlocking { model.saveEnabletofalse().join() }
        assertEquals(false, model.getRecordSavedStatus())
        assertTrue(model.checkUpdatePermission())
        model.clearFromDataWithContent()
        assertNull(model.formDataWithContent)

        // True for mapping id 75 saved above, false for 76, which has no mapping.
        assertTrue(model.checkifDAPModulePermission(75))
        assertFalse(model.checkifDAPModulePermission(76))

        // Disabling writes enabled false into the stored form content, so the check reads it back
        // through the DAO.
        model.disableFormDataWithContent("form-inspection", true)
        waitFor { (koin.get<DapFormContentDao>().getFormContentByUid("form-inspection")!!.getControl("ctl-site") as DapControl).properties.enabled.value.not() }

        // The types go to ctl-site, the control mapped to IncidentTypes for E-INC, de-duplicated
        // so 3, 1, 3 is stored as the parsed numbers 3 and 1.
        model.addNewData("rec-1001", FieldMappings(EntityId = "E-INC"), listOf(3, 1, 3))
        waitFor { koin.get<DapFormDataDao>().getFormDataByUid("rec-1001")!!.values!!.first { it.controlUid == "ctl-site" }.value == listOf(3, 1).map { LazilyParsedNumber("$it") } }
    }
}
