/*
 * Robolectric tests of how FormDataViewModel builds drop-down lookup lists from the stored lookup
 * and custom-lookup tables: plain and dependent lists, rows kept because they are already
 * selected, custom lookups, lookup metadata, parent hierarchy strings, data-source filters turned
 * into queries, and uid lists for queries. openRecord seeds Regions, Sites and Teams rows, stores
 * a form whose top section and Repeater section each hold region, site and team controls, and
 * opens a record with region 1, site 10 and one repeater row. The lookups helper queries Sites by
 * Name, so most assertions compare display names.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.google.gson.internal.LazilyParsedNumber
import com.quarivo.mobilepro.dap.await
import com.quarivo.mobilepro.dap.control
import com.quarivo.mobilepro.dap.form
import com.quarivo.mobilepro.dap.launch
import com.quarivo.mobilepro.dap.model
import com.quarivo.mobilepro.dap.record
import com.quarivo.mobilepro.dap.section
import com.quarivo.mobilepro.dap.store
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapDependencyHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapLookupHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRepeaterRecord
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.data.base.BaseEntity
import dao.DapFormCustomLookupDao
import dao.DapFormLookupDao
import dao.DapLookUpMetadata
import dao.DapLookUpMetadataDao
import dao.DapLookupRow
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookupsTest {

    private lateinit var model: FormDataViewModel
    /**
     * Looked up from the Koin container on each read.
     */
    private val lookups get() = GlobalContext.get().get<DapFormLookupDao>()

    @Before
    fun openRecord() {
        // Opening dates are written in the entity's UTC format, Bravo's at the current time and
        // Alpha's a year back, so the relative date filters have rows to match whenever the test
        // runs; Zulu has a fixed old date.
        val utc = BaseEntity.getDateFormatWithTimeWithUTC()
        val lastYear = utc.format(Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.time)
        lookups.insert(DapLookupRow(1, "Regions", """{"Name":"East","Code":"E"}"""))
        lookups.insert(DapLookupRow(2, "Regions", """{"Name":"West","Code":"W"}"""))
        lookups.insert(DapLookupRow(10, "Sites", """{"Name":"Bravo","Region":"E","Size":5,"Opened":"${utc.format(Date())}"}"""))
        lookups.insert(DapLookupRow(11, "Sites", """{"Name":"Alpha","Region":"E","Size":12,"Opened":"$lastYear","IsActive":true}"""))
        // Zulu is inactive and Yankee has no Size, Opened or IsActive: the plain list shows Alpha,
        // Bravo and Yankee, so rows without IsActive stay and Zulu is left out.
        lookups.insert(DapLookupRow(12, "Sites", """{"Name":"Zulu","Region":"W","Size":8,"Opened":"2020-06-01T00:00:00","IsActive":false}"""))
        lookups.insert(DapLookupRow(13, "Sites", """{"Name":"Yankee","Region":"W"}"""))
        val custom = GlobalContext.get().get<DapFormCustomLookupDao>()
        custom.insert("t1", "Teams", """{"Name":"Red","Region":"E"}""")
        // Blue's IsActive of 0 keeps it out of the custom list; Grey's region Q matches no site.
        custom.insert("t2", "Teams", """{"Name":"Blue","Region":"W","IsActive":0}""")
        custom.insert("t3", "Teams", """{"Name":"Grey","Region":"Q"}""")
        fun source(table: String): DapControlProperties.() -> Unit = { dataSource = StringProperty(value = table); dataSourceDisplayField = StringProperty(value = "Name") }
        store(
            form(
                "form-l",
                section("top", control("region", "DropDownList", "Integer", source("Regions")), control("site", "DropDownList", "Integer", source("Sites")),
                    control("team", "DropDownList", "String", source("Teams"))),
                section("rep", control("rregion", "DropDownList", "Integer", source("Regions")), control("rsite", "DropDownList", "Integer", source("Sites")),
                    control("rteam", "DropDownList", "String", source("Teams")), dataType = "Repeater")
            ),
            record("rec-l", "form-l", "region" to 1, "site" to 10, "rep" to arrayListOf(DapRepeaterRecord("r1", null, arrayListOf(DapControlValue("rregion", 2), DapControlValue("rsite", 10), DapControlValue("rteam", "t3")))))
        )
        model = launch("form-l", "rec-l").model()
    }

    private fun names(list: List<DapLookupHolder>) = list.map { it.displayValue }

    /**
     * addDisplayField adds a second column as displaySubValue, unsorted keeps row order instead of
     * sorting by name, holder makes the list depend on a parent control, and selected holds values
     * already chosen.
     */
    private fun lookups(addDisplayField: String = "", unsorted: Boolean = false, holder: DapDependencyHolder? = null, selected: Any? = null) =
        model.getLookups("Sites", "Name", addDisplayField, unsorted, holder, null, selected).await()

    private fun setValue(uid: String, value: Any?) = model.formDataWithContent!!.setDapControlValue(uid, DapControlValue(uid, value))

    @Test
    fun getLookupsWithoutADependencyKeepsTheSelectedRows() {
        assertEquals(listOf("Alpha", "Bravo", "Yankee"), names(lookups()))
        assertEquals(listOf("Bravo", "Alpha", "Yankee"), names(lookups(unsorted = true)))
        assertEquals(listOf("E", "E", "W"), lookups(addDisplayField = "Region").map { it.displaySubValue })
        assertEquals(listOf("Bravo", "Alpha", "Yankee"), names(lookups(addDisplayField = "Region", unsorted = true)))
        assertEquals(DapLookupHolder(12, "Zulu", null, 0), lookups(selected = LazilyParsedNumber("12")).last())
        assertEquals(3, lookups(selected = LazilyParsedNumber("10")).size)
        assertEquals(listOf("Alpha", "Bravo", "Yankee", "Zulu"), names(lookups(selected = arrayListOf("@@CurrentUser", "12"))))
        assertEquals(emptyList<DapLookupHolder>(), lookups(selected = arrayListOf("x")))
    }

    @Test
    fun getLookupsWithADependencyFiltersByTheParentValue() {
        val byRegion = DapDependencyHolder("region", "site", "Code", "Region")
        assertEquals(listOf("Alpha", "Bravo"), names(lookups(holder = byRegion)))
        assertEquals(listOf("E", "E"), lookups(addDisplayField = "Region", holder = byRegion).map { it.displaySubValue })
        assertEquals(listOf("Yankee"), names(lookups(holder = DapDependencyHolder("rregion", "rsite", "Code", "Region", "rep", 0))))
        assertEquals(emptyList<String>(), names(lookups(holder = DapDependencyHolder("rregion", "site", "Code", "Region", "rep", 0))))
        assertEquals(emptyList<String>(), names(lookups(holder = DapDependencyHolder("nothing", "site", "Code", "Region"))))

        // A list of parent ids matches either code; an id with no Regions row matches nothing.
        setValue("region", arrayListOf(LazilyParsedNumber("1"), LazilyParsedNumber("2")))
        assertEquals(listOf("Alpha", "Bravo", "Yankee"), names(lookups(holder = byRegion)))
        setValue("region", LazilyParsedNumber("99"))
        assertEquals(emptyList<String>(), names(lookups(holder = byRegion)))

        // Team t1, a custom lookup, has Region E and matches sites in E. Team t3's Q matches no
        // site; the answer is then one blank entry for the stored site 10, in the top section and
        // in the row alike, and an empty list once site is cleared. An unknown team id gives
        // nothing.
        val byTeam = DapDependencyHolder("team", "site", "Region", "Region")
        setValue("team", "t1")
        assertEquals(listOf("Alpha", "Bravo"), names(lookups(holder = byTeam)))
        assertEquals(listOf("E", "E"), lookups(addDisplayField = "Region", holder = byTeam).map { it.displaySubValue })
        setValue("team", "t3")
        assertEquals(listOf(DapLookupHolder(10, "", "", 0)), lookups(holder = byTeam))
        assertEquals(listOf(DapLookupHolder(10, "", "", 0)), lookups(holder = DapDependencyHolder("rteam", "rsite", "Region", "Region", "rep", 0)))
        setValue("site", null)
        assertEquals(emptyList<DapLookupHolder>(), lookups(holder = byTeam))
        setValue("team", "t9")
        assertEquals(emptyList<String>(), names(lookups(holder = byTeam)))
    }

    @Test
    fun customLookupsMetadataAndParentHierarchy() {
        assertEquals(listOf("t3" to "Grey", "t1" to "Red"), model.getCustomLookups2("Teams", "Name", "", null, null, null).await().map { it.controlUid to it.value })
        assertEquals(listOf("Red - E"), model.getCustomLookups2("Teams", "Name", "Region", DapDependencyHolder(dataSourceField = "Region"), null, "E").await().map { it.value })

        // Null until a metadata row is saved, then its JSON text as stored.
        assertNull(model.getFormMetaDataLookups().await())
        GlobalContext.get().get<DapLookUpMetadataDao>().save(DapLookUpMetadata("""{"Sites":["Name"]}"""))
        assertEquals("""{"Sites":["Name"]}""", model.getFormMetaDataLookups().await())

        // The answer has the form value#table: region 1 gives 1#Regions, rregion in row 0 gives
        // 2#Regions, and a child outside the repeater gives an empty string.
        assertEquals("1#Regions", model.getParentHierarichyControls("Sites", "Name", DapDependencyHolder("region", "site"), null, null, true))
        assertEquals("2#Regions", model.getParentHierarichyControls("Sites", "Name", DapDependencyHolder("rregion", "rsite", position = 0), null, null, false))
        assertEquals("", model.getParentHierarichyControls("Sites", "Name", DapDependencyHolder("rregion", "site", position = 0), null, null, false))
    }

    @Test
    fun dataSourceFiltersSelectTheRowsTheyName() {
        fun rows(action: String, column: String, vararg values: Any) =
            names(lookups.fetchLookupsUnsorted("Sites", "Name", false, model.dataSourceFilterQueryConstruction(arrayListOf(Value(action, "", column, values.toList(), "")))))

        assertEquals(listOf("Alpha"), rows("Eq", "Name", "Alpha"))
        assertEquals(listOf("Bravo", "Zulu", "Yankee"), rows("NotEq", "Name", "Alpha"))
        assertEquals(listOf("Bravo"), rows("Eq", "Size", 5))
        assertEquals(listOf("Alpha", "Zulu", "Yankee"), rows("NotEq", "Size", LazilyParsedNumber("5")))
        assertEquals(listOf("Bravo", "Yankee"), rows("Less", "Size", 8))
        assertEquals(listOf("Bravo", "Zulu", "Yankee"), rows("LessEq", "Size", 8))
        assertEquals(listOf("Alpha", "Yankee"), rows("Greater", "Size", 8))
        assertEquals(listOf("Alpha", "Yankee"), rows("GreaterEq", "Size", 12))
        assertEquals(listOf("Zulu", "Yankee"), rows("Before", "Opened", "2021-01-01"))
        assertEquals(listOf("Bravo", "Alpha", "Yankee"), rows("After", "Opened", "2021-01-01"))
        assertEquals(listOf("Zulu", "Yankee"), rows("Custom", "Opened", "2020-01-01_2020-12-31"))
        assertEquals(listOf("Bravo"), rows("Today", "Opened"))
        assertEquals(listOf("Bravo"), rows("ThisWeek", "Opened"))
        assertEquals(listOf("Bravo"), rows("Last30Days", "Opened"))
        assertEquals(listOf("Bravo"), rows("Next60Days", "Opened"))
        assertEquals(listOf("Alpha"), rows("LastYear", "Opened"))
        assertEquals(listOf("Bravo"), rows("Last6Months", "Opened"))
        assertEquals(listOf("Bravo"), rows("ThisMonth", "Opened"))
        assertEquals(listOf("Bravo"), rows("CurrentYear", "Opened"))
        assertEquals(emptyList<String>(), rows("LastMonth", "Opened"))
        // Both filters must hold: Zulu, in W with a Size above 1, is excluded, so the conditions
        // combine with AND.
        assertEquals(listOf("Alpha", "Bravo"), names(lookups.fetchLookups("Sites", "Name", false, model.dataSourceFilterQueryConstruction(arrayListOf(
            Value("Eq", "", "Region", listOf("E"), ""), Value("Greater", "", "Size", listOf(1), "")
        )))))
    }

    @Test
    fun controlValuesAsUidListsForTheLookupQueries() {
        assertEquals("\"a1\"", model.get_Active_InActive_UIDS_from_ControlValues("a1"))
        assertEquals("\"a1\" ,\"b2\" ", model.get_Active_InActive_UIDS_from_ControlValues(arrayListOf("a1", "b2")))
        assertEquals("", model.get_Active_InActive_UIDS_from_ControlValues(arrayListOf<String>()))
        assertEquals("", model.get_Active_InActive_UIDS_from_ControlValues(5))
    }
}
