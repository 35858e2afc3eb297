/*
 * Robolectric tests that drive FormDataViewModel through related documents and action items on a
 * record stored before each test. Setup stores three things: a linked form with two documents, an
 * action-item form with one item, and the form under test. That form has a top-level
 * related-documents control, an action-item control and a repeater holding a second
 * related-documents control. Each test calls the view model, polls with waitFor until background
 * work has changed the decoded values or the published cells, and only then asserts.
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
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRelatedDocument
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRepeaterRecord
import com.quarivo.mobilepro.dap.store.entities.metadata.EditedFileHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.BooleanProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringListProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringProperty
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.dap.waitFor
import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import dao.DapFormLookupDao
import dao.DapLookupRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelatedDocumentsTest {

    private lateinit var model: FormDataViewModel

    @Before
    fun openRecord() {
        // Lookup rows for the "Sites" source: id 1 is plain and id 2 is marked inactive, which
        // later turns its name into struck-through markup.
        GlobalContext.get().get<DapFormLookupDao>().insert(DapLookupRow(1, "Sites", """{"Name":"North"}"""))
        GlobalContext.get().get<DapFormLookupDao>().insert(DapLookupRow(2, "Sites", """{"Name":"Old","IsActive":false}"""))
        // Shared by both related-documents controls: they point at form-c, show the text and num
        // columns and search only text, and the header getters later return exactly these lists.
        val linked: DapControlProperties.() -> Unit = {
            relatedFormUid = StringProperty(value = "form-c")
            relatedDisplayColumns = StringListProperty(value = arrayListOf("text", "num"))
            relatedSearchColumns = StringListProperty(value = arrayListOf("text"))
        }
        val sites: DapControlProperties.() -> Unit = {
            dataSource = StringProperty(value = "Sites"); dataSourceDisplayField = StringProperty(value = "Name")
        }
        // form-c holds eleven controls of different kinds, among them a deprecated one and a
        // masked one; doc-1 fills them all and is left unsynced, while doc-2 is synced and fills
        // only text.
        store(
            form(
                "form-c", section(
                    "cols", control("text", "TextBox"), control("num", "Numeric", "Decimal"), control("multi", "MultipleChoice", "Integer", sites),
                    control("date", "Date", "DateTime"), control("safe", "Toggle", "Boolean"), control("time", "Time", "Integer"),
                    control("files", "FileUpload"), control("site", "DropDownList", "Integer", sites), control("other", "Signature"),
                    control("old", "TextBox").apply { isDeprecated = true }, control("pin", "TextBox") { mask = BooleanProperty(value = true) }
                )
            ),
            record(
                "doc-1", "form-c", "text" to "Gate", "num" to 2.125, "multi" to listOf(1, 2), "date" to "2026-12-01T08:30:00", "safe" to true, "time" to 90, "files" to listOf(DapFileInfo("f")),
                "site" to 2, "other" to "sig", "pin" to "1234", "old" to "x"
            ).apply { isSynced = false },
            record("doc-2", "form-c", "text" to "Fence").apply { isSynced = true }
        )
        store(form("form-item", section("s", control("title", "TextBox"))), record("item-1", "form-item", "title" to "Fix gate"))
        // The record under test links its action-item control to item-1 and gives the repeater one
        // empty row, so rdocs starts with no documents.
        store(
            form(
                "form-r", section("top", control("docs", "RelatedDocuments", configure = linked), control("ai", "MultipleActionItem") { relatedFormUid = StringProperty(value = "form-item") }),
                section("rep", control("rdocs", "RelatedDocuments", configure = linked), dataType = "Repeater")
            ),
            record("rec-r", "form-r", "ai" to listOf("item-1"), "rep" to arrayListOf(DapRepeaterRecord("row-1", null, arrayListOf())))
        )
        model = launch("form-r", "rec-r").model()
    }

    private fun cells() = model.formDataWithContentLiveData.value!!

    /**
     * Decodes the related documents of the top-level docs control or, given a row index, of the
     * rdocs value in that repeater row.
     */
    private fun documents(row: Int? = null) = model.formDataWithContent!!.anyAsRelatedDocumentValue(
        if (row == null) model.formDataWithContent!!.getDapControlValue("docs").value
        else model.formDataWithContent!!.anyAsRepeaterValue(model.formDataWithContent!!.getDapControlValue("rep").value)[row].values!!.firstOrNull { it.controlUid == "rdocs" }?.value
    )

    @Test
    fun relatedDocumentsAreLinkedNotedDeletedAndDescribed() {
        // The same reference is sent twice, yet only one document is expected, so a repeated link
        // is collapsed.
        model.addRelatedDocumentsToControl(Parameter.RelatedDataResponseHolder("docs", arrayListOf(DapRelatedDocument("form-c", "doc-1"), DapRelatedDocument("form-c", "doc-1"))))
        waitFor { documents().size == 1 }
        // With no repeater uid or row the link goes to the top-level control; the next call names
        // rep and row 0 and lands in rdocs instead.
        model.addRelatedDocumentsToControlthroughAnotherForm("docs", "form-c", "doc-2", null, null)
        waitFor { documents().size == 2 }
        model.addRelatedDocumentsToControlthroughAnotherForm("rdocs", "form-c", "doc-2", "rep", 0)
        waitFor { documents(0).size == 1 }

        val header = cells().filterIsInstance<DapCell.RelatedDocumentsHeader>().first { it.controlUid == "docs" }
        model.setCellForRelatadData(header)
        // Selected uids come back in the order they were linked.
        assertEquals(listOf("doc-1", "doc-2"), model.getAlreadySelectedRelatedDocuments(header))
        assertEquals(listOf("text", "num"), model.getRelatedDocumentDisplayColumns(header))
        assertEquals(listOf("text"), model.getRelatedDocumentSearchColumns(header))
        assertEquals("form-c", model.getRelatedDocumentFormUid(header))

        // Notes and deletion go through the card of doc-1, leaving doc-2 as the only linked
        // document.
        val card = cells().filterIsInstance<DapCell.RelatedDocumentCard>().first { it.document.documentUid == "doc-1" }
        model.editNotesInRelatedDocument(card, "checked")
        waitFor { documents()[0].notes == "checked" }
        model.deleteRelatedDocument(card)
        waitFor { documents().map { it.documentUid } == listOf("doc-2") }
    }

    @Test
    fun aLinkedRecordsColumnsAsTheyAreShownAndSent() {
        val columns = arrayListOf("text", "num", "multi", "date", "safe", "time", "files", "site", "other", "old", "missing")
        // Eleven columns yield nine entries, because deprecated old and unknown missing give none.
        // Boolean, Integer and DateTime values keep their types, num 2.125 becomes "2.13", multi
        // joins its lookup names, files shows "1" for its one file and site shows the inactive
        // name.
        val data = runBlocking { model.getRelatedDocumentInfoAsArraySync(columns, DapRelatedDocument("form-c", "doc-1")) }
        // Lookup row 2 is inactive, so its name is expected wrapped in strike and grey font markup
        // wherever it appears.
        val old = "<strike><font color='#757575'>Old</font></strike>"
        assertEquals(
            listOf("Gate" to "String", "2.13" to "String", "North, $old" to "String", "2026-12-01T08:30:00" to "DateTime", true to "Boolean", 90 to "Integer", "1" to "String", old to "String", "sig" to "String"),
            data.map { it.data to it.valueDataType }
        )
        assertEquals(9, (model.getRelatedDocumentInfoAsArrayLiveData(columns, DapRelatedDocument("form-c", "doc-1")).await() as List<*>).size)
        // A form uid with no stored form yields an empty list.
        assertEquals(0, runBlocking { model.getRelatedDocumentInfoAsArraySync(columns, DapRelatedDocument("form-gone", "doc-1")) }.size)

        // Runs the top-level line builder into a fresh LiveData and reads the value it posts.
        fun lines(document: DapRelatedDocument, vararg uids: String): List<String?>? {
            val live = MutableLiveData<ArrayList<String?>?>()
            runBlocking { getRelatedDocumentInfoAsArrayLiveData(model, document, live, arrayListOf(*uids)) }
            return live.await()
        }
        // pin has mask set and doc-1 is unsynced; its four uids give three lines: the text value,
        // a run of asterisks and the unsynced marker. A synced document without the column, and a
        // document of an unknown form, both give the missing-data line.
        assertEquals(listOf("Gate", "**********", "unSyncedRecord"), lines(DapRelatedDocument("form-c", "doc-1"), "text", "old", "pin", "missing"))
        assertEquals(listOf("Data Missing .."), lines(DapRelatedDocument("form-c", "doc-2"), "num"))
        assertEquals(listOf("Data Missing .."), lines(DapRelatedDocument("form-gone", "doc-2"), "num"))
    }

    @Test
    fun actionItemsOfTheRecord() {
        // The ai value holds one item, so exactly one header and one card are published.
        val header = cells().filterIsInstance<DapCell.MultipleActionItemHeader>().single()
        val card = cells().filterIsInstance<DapCell.ActionItemCard>().single()
        // From a card the stored item-1 is loaded as a saved record; from the header a blank
        // record of form-item is made and is not saved.
        val item = model.getDataWithContentForActionItem(card)
        assertEquals("Fix gate", item.getDapControlValue("title").value)
        assertTrue(item.savedRecord)
        val newItem = model.getDataWithContentForActionItem(header)
        assertEquals("form-item", newItem.data!!.formUid)
        assertFalse(newItem.savedRecord)

        val file = DapFileInfo("f-9", type = ".jpg")
        // Edits item-1 with an added file; the wait ends once that file appears in the record's
        // modifiedFiles, keyed by uid plus type.
        model.editActionItem("ai", -1, arrayListOf(DapControlValue("title", "Fix it")), mapOf("f-9.jpg" to EditedFileHolder(file, OutboxAction.ADD)), "item-1")
        waitFor { model.formDataWithContent!!.modifiedFiles.containsKey("f-9.jpg") }
        // Clearing the LiveData first lets the wait below see a fresh post from deleteActionItem
        // rather than the old list.
        model.formDataWithContentLiveData.value = null
        model.deleteActionItem(card)
        waitFor { model.formDataWithContentLiveData.value != null }

        var contains: Boolean? = null
        // The answer arrives through the callback after background work, hence the poll.
        model.isContainsActionItem { contains = it }
        waitFor { contains != null }
        assertTrue(contains!!)

        // Sending the same calendar item twice appends it once, after item-1.
        model.changeActionItemsValues(CalendarActionItemEntity("item-2", "ai", "rec-r"))
        model.changeActionItemsValues(CalendarActionItemEntity("item-2", "ai", "rec-r"))
        assertEquals(listOf("item-1", "item-2"), model.formDataWithContent!!.getDapControlValue("ai").value)
    }
}
