/*
 * Shows one record as read-only text. onCreate builds a scrolling column, gives a ListViewModel
 * the form and record uids from the intent, and attaches it to FormDataViewModel through a weak
 * reference. It then observes the cells live data before starting the query. Each result clears
 * the column and redraws the form's title, followed by one line per cell built by describe and
 * line.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import formlist.ListViewModel
import java.lang.ref.WeakReference

/**
 * The launcher: opens the record (extra "uid") of the form (extra "formUid") and shows the form's
 * title and a line for each cell: its kind, its label and its stored value.
 */
class FormDataActivity : FragmentActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws, as with any lateinit property.
     */
    lateinit var lines: LinearLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lines = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(lines) })

        val provider = ViewModelProvider(this)
        val listViewModel = provider[ListViewModel::class.java]
        listViewModel.setFormUid(intent.getStringExtra(EXTRA_FORM_UID) ?: "")
        listViewModel.setDataUid(intent.getStringExtra(EXTRA_DATA_UID) ?: "")
        val model = provider[FormDataViewModel::class.java]
        model.listViewModel = WeakReference(listViewModel)
        // A null result draws only the title.
        model.formDataWithContentLiveData.observe(this) { cells -> show(model, cells.orEmpty()) }
        model.queryFormDataWithContentAsCells(
            true, null, false, "", null, "", null, false, false, "", null, ""
        )
    }

    private fun show(model: FormDataViewModel, cells: List<DapCell>) {
        // Each result replaces the whole column, so repeated results do not stack.
        lines.removeAllViews()
        lines.addView(TextView(this).apply { text = model.title })
        cells.forEach { cell -> lines.addView(TextView(this).apply { text = describe(model, cell) }) }
    }

    /**
     * Only Control cells turn their value into text through formDataWithContent, so their value is
     * blank while it is null. RelatedDocumentCard passes its repeaterPosition because its position
     * is the index in the control's list.
     */
    private fun describe(model: FormDataViewModel, cell: DapCell): String = when (cell) {
        is DapCell.Control -> line("Control", cell.control.properties.label.value, model.formDataWithContent?.valueText(cell.value.value), cell.repeaterUid, cell.position)
        is DapCell.FileControl -> line("File", cell.control.properties.label.value, cell.value.name, cell.repeaterUid, cell.position)
        is DapCell.RelatedDocumentsHeader -> line("RelatedDocuments", cell.control.properties.label.value, null, cell.repeaterUid, cell.position)
        is DapCell.RelatedDocumentCard -> line("RelatedDocument", cell.control.properties.label.value, cell.document.documentUid, cell.repeaterUid, cell.repeaterPosition)
        is DapCell.MultipleActionItemHeader -> line("ActionItems", cell.control.properties.label.value, null, cell.repeaterUid, cell.position)
        is DapCell.ActionItemCard -> line("ActionItem", cell.control.properties.label.value, cell.actionItemUid, null, null)
        is DapCell.MultipickListControl -> line("MultipickList", cell.control.properties.label.value, cell.value.value, null, null)
    }

    private fun line(kind: String, label: String?, value: Any?, repeaterUid: String?, position: Int?): String {
        // Rows are shown counting from 1: repeaterUid "r1" with position 0 gives "Control [row 1]
        // | Name | Ann", and with no repeaterUid no row marker is added.
        val row = if (repeaterUid != null) " [row ${position?.plus(1)}]" else ""
        return "$kind$row | ${label ?: ""} | ${value ?: ""}"
    }

    companion object {
        /**
         * A missing extra reaches the view models as an empty string.
         */
        const val EXTRA_FORM_UID = "formUid"
        const val EXTRA_DATA_UID = "uid"
    }
}
