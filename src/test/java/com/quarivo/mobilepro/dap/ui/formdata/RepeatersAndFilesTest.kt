/*
 * Robolectric tests that drive FormDataViewModel through repeater rows and file controls on a
 * stored record of form-f. The form has a top-level file control, a plain section and a repeater
 * capped at two repetitions. In that repeater, a dropdown defaults to a lookup row and
 * autopopulates a text control from it. Each test calls the view model, polls with waitFor until
 * background work has updated the decoded values or the published cells, and checks files through
 * the FileRepository taken from Koin.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.FileRepository
import com.quarivo.mobilepro.dap.control
import com.quarivo.mobilepro.dap.form
import com.quarivo.mobilepro.dap.launch
import com.quarivo.mobilepro.dap.model
import com.quarivo.mobilepro.dap.record
import com.quarivo.mobilepro.dap.section
import com.quarivo.mobilepro.dap.store
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRepeaterRecord
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.AnyProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.AutoPopulateProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.NumberProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringProperty
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryDapOutboxResponse
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.dap.waitFor
import dao.DapFormLookupDao
import dao.DapLookupRow
import java.io.File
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
class RepeatersAndFilesTest {

    private lateinit var model: FormDataViewModel
    /**
     * Resolved from Koin on each access; the same repository supplies the tmp and storage
     * directories and maps a DapFileInfo to its file.
     */
    private val files get() = GlobalContext.get().get<FileRepository>()
    /**
     * The one file already stored in the record; once touched it is tracked in modifiedFiles as
     * "file-1.jpg".
     */
    private val stored = DapFileInfo("file-1", name = "gate.jpg", type = ".jpg", controlUid = "photos")

    @Before
    fun openRecord() {
        // Row id 1 is the rsite default, and its Manager value is what autopopulate copies into
        // rmanager.
        GlobalContext.get().get<DapFormLookupDao>().insert(DapLookupRow(1, "Sites", """{"Name":"North","Manager":"Ann"}"""))
        store(
            form(
                "form-f", section("sec", control("photos", "FileUpload"), control("name", "TextBox")), section("notes", control("note", "TextBox")),
                section(
                    "rep", control("item", "TextBox") { defaultValue = AnyProperty(value = "new item") }, control("rfiles", "FileUpload"),
                    control("rsite", "DropDownList", "Integer") {
                        dataSource = StringProperty(value = "Sites"); defaultValue = AnyProperty(value = 1)
                        autopopulate = AutoPopulateProperty(value = true, valueDataSource = listOf(mapOf("Key" to "rmanager", "Value" to "Manager")))
                    },
                    control("rmanager", "TextBox"), dataType = "Repeater"
                ).apply { properties.maxNumOfRepetitions = NumberProperty(value = 2) }
            ),
            record("rec-f", "form-f", "photos" to arrayListOf(stored), "rep" to arrayListOf(DapRepeaterRecord("row-1", null, arrayListOf(DapControlValue("item", "stored item")))))
        )
        model = launch("form-f", "rec-f").model()
    }

    private fun rows() = model.formDataWithContent!!.anyAsRepeaterValue(model.formDataWithContent!!.getDapControlValue("rep").value)

    private fun photos(row: Int? = null) = model.formDataWithContent!!.anyAsDapFileInfoValue(
        if (row == null) model.formDataWithContent!!.getDapControlValue("photos").value else rows()[row].values!!.firstOrNull { it.controlUid == "rfiles" }?.value
    )

    private fun cells() = model.formDataWithContentLiveData.value!!

    // The published file cells: the background adds are read only after they post the screen again.
    private fun fileCells(row: Int? = null) = cells().count { it is DapCell.FileControl && it.position == row }

    /**
     * Each temporary file holds its own name as text, so a copy can be matched to its source by
     * reading it.
     */
    private fun tmpFile(text: String) = File(files.tmpDirectory, "$text.tmp").apply { writeText(text) }.path

    @Test
    fun repeaterRowsAreAddedLimitedDeletedAndCollapsed() {
        // With one row and a cap of two the check allows adding; it still allows it at two rows
        // and refuses at three. Setting the cap to 0 makes it allow again.
        assertTrue(model.checkMaxRepitionsForRepeater("rep"))
        model.addRecordToRepeater("rep")
        // A new row takes the item default and, through rsite's default lookup row 1, gets
        // rmanager filled with Ann.
        waitFor { rows().size == 2 && rows()[1].values!!.any { it.controlUid == "rmanager" && it.value == "Ann" } }
        assertEquals("new item", rows()[1].values!!.first { it.controlUid == "item" }.value)
        waitFor { cells().count { it is DapCell.Control && it.control.uid == "item" } == 2 }
        assertTrue(cells().any { it is DapCell.Control && it.control.uid == "note" })
        assertTrue(model.checkMaxRepitionsForRepeater("rep"))
        model.addRecordToRepeater("rep")
        waitFor { rows().size == 3 }
        assertFalse(model.checkMaxRepitionsForRepeater("rep"))
        (model.formDataWithContent!!.getControl("rep") as DapSection).properties.maxNumOfRepetitions.value = 0
        assertTrue(model.checkMaxRepitionsForRepeater("rep"))

        // Row 2 was never saved and is removed outright; row 0 is the stored row-1, so it stays in
        // the value marked "Delete" and only its cells disappear.
        model.deleteRecordInRepeater("rep", 2)
        waitFor { rows().size == 2 }
        model.deleteRecordInRepeater("rep", 0)
        waitFor { rows()[0].action == "Delete" }
        waitFor { cells().count { it is DapCell.Control && it.control.uid == "item" } == 1 }

        // Collapsing a row hides that row's controls; collapsing the header hides every control of
        // the repeater.
        model.setCollapsedRepeaterRecord("rep", 1, true)
        waitFor { cells().none { it is DapCell.Control && it.control.uid == "item" } }
        model.setCollapsedRepeaterRecord("rep", 1, false)
        waitFor { cells().any { it is DapCell.Control && it.control.uid == "item" } }
        model.setCollapsedRepeaterHeader("rep", true)
        waitFor { cells().none { it is DapCell.Control && it.repeaterUid == "rep" } }
    }

    @Test
    fun filesPicturesAndSoundsAreAddedCopiedAndRegistered() {
        // The record starts with one stored photo, so the top-level file cells count up from 1 as
        // each add is published.
        model.addFilesToSection("photos", tmpFile("doc"), ".pdf")
        waitFor { fileCells() == 2 }
        model.addImageFromGalleryToSection("photos", tmpFile("gallery"))
        waitFor { fileCells() == 3 }
        model.addImageFromCameraToSection("photos", tmpFile("camera"))
        waitFor { fileCells() == 4 }
        model.addSoundRecordToSection("photos")
        waitFor { fileCells() == 5 }
        model.addImageFromGalleryToRepeaterRecord("rep", 0, tmpFile("row gallery"), ".png")
        waitFor { fileCells(0) == 1 }
        model.addImageFromCameraToRepeaterRecord("rep", 0, tmpFile("row camera"))
        waitFor { fileCells(0) == 2 }
        model.addSoundRecordToRepeaterRecord("rep", 0)
        waitFor { fileCells(0) == 3 }

        val added = photos().drop(1) + photos(0)
        // Types come from the passed extension or a default: .jpg for gallery and camera, .3gp for
        // sound records.
        assertEquals(listOf(".pdf", ".jpg", ".jpg", ".3gp", ".png", ".jpg", ".3gp"), added.map { it.type })
        // The tmp contents are copied into the repository, so each added file reads back its
        // source text.
        assertEquals(listOf("doc", "gallery", "camera"), added.take(3).map { files.fileOf(it).readText() })
        assertEquals(listOf("row gallery", "row camera"), added.drop(4).take(2).map { files.fileOf(it).readText() })
        // added[3] is the top-level sound record; a JSON file named by its uid sits in the
        // repository directory.
        assertTrue(File(files.directory, added[3].uid + ".json").exists())
        assertEquals(listOf("row-1", "row-1"), added.drop(4).take(2).map { it.repeaterRecord })
        // Every added file is registered in modifiedFiles under uid plus type with action ADD.
        assertEquals(added.map { it.uid + it.type }.toSet(), model.formDataWithContent!!.modifiedFiles.keys)
        assertTrue(model.formDataWithContent!!.modifiedFiles.values.all { it.outboxAction == OutboxAction.ADD })
        // Five top-level file cells plus three in row 0.
        waitFor { cells().count { it is DapCell.FileControl } == 8 }
    }

    @Test
    fun filesAreDeletedEditedAnnotatedGivenTheirServerIdAndTmpFilesCleaned() {
        val modified = model.formDataWithContent!!.modifiedFiles
        val storedCell = cells().filterIsInstance<DapCell.FileControl>().single()
        model.notifyImageEdited(stored)
        // Editing a stored file marks it UPDATE, and deleting it afterwards turns the same entry
        // into DELETE while the file leaves the value.
        waitFor { modified["file-1.jpg"]?.outboxAction == OutboxAction.UPDATE }
        model.deleteFile(storedCell, false)
        waitFor { photos().isEmpty() && modified["file-1.jpg"]?.outboxAction == OutboxAction.DELETE }

        model.addImageFromGalleryToSection("photos", tmpFile("new"))
        waitFor { photos().size == 1 }
        // A file added and then deleted before any sync drops out of modifiedFiles entirely,
        // leaving a single entry.
        model.deleteFile(cells().filterIsInstance<DapCell.FileControl>().single(), false)
        waitFor { photos().isEmpty() && modified.size == 1 }

        model.addImageFromGalleryToSection("photos", tmpFile("again"))
        waitFor { photos().size == 1 }
        val note = arrayListOf(DapControlValue("name", "scratch on the gate"))
        // The note list becomes the annotation of the first photo, and the annotation form data
        // read back from its cell holds the name value.
        model.editDapFileAnnotation("photos", 0, null, null, note)
        waitFor { photos()[0].annotation?.size == 1 }
        val annotation = model.getDataWithContentForFileAnnotation(cells().filterIsInstance<DapCell.FileControl>().single())
        assertEquals("scratch on the gate", annotation.getDapControlValue("name").value)

        // The numeric server id from the upload response is kept on the file as the string "77".
        model.refreshScreenAfterImageUpload(BinaryDapOutboxResponse("photos", photos()[0].uid, 77))
        waitFor { photos()[0].fileId == "77" }

        val kept = files.fileOf(photos()[0])
        // Cleanup empties the tmp directory but leaves the copied file readable.
        runBlocking { model.cleanupTmpFileDirectory() }
        assertEquals(0, files.tmpDirectory.listFiles()!!.size)
        assertEquals("again", kept.readText())
    }
}
