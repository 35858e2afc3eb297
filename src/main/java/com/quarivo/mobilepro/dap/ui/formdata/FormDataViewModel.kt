package com.quarivo.mobilepro.dap.ui.formdata

import android.media.MediaRecorder
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.quarivo.mobilepro.dap.Labels
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlIdentifier
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.FormSummeryItem
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import dao.DapFormContentDao
import dao.DapFormDataDao
import formlist.ListViewModel
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// This excerpt is one part of the FormDataViewModel class. It holds the form data
// queries, the action item lookups, the constructor wiring and the shared state.
// Members declared in other parts that this code uses:
//   val formUid: String
//   fun correctTypes(content: DapFormContent, z1: Boolean = false, s1: String? = null, list: ArrayList<Any>? = null, s2: String? = null, list1: ArrayList<Any>? = null, z2: Boolean = false, z3: Boolean = false, s3: String? = null, list2: ArrayList<Any>? = null, s4: String? = null)
open class FormDataViewModel : ViewModel(), KoinComponent {
    private val formDataContentLiveData = MutableLiveData<Any>()
    private val notifyAlertDialog = MutableLiveData<Any>()
    private val formDataWithContentLiveData = MutableLiveData<Any>()
    private val liveDataForMulitpickList = MutableLiveData<Any>()
    val dapFormDataDao: DapFormDataDao by inject()
    val dapFormContentDao: DapFormContentDao by inject()
    var formDataWithContent: FormDataWithContent? = null
    /**
     * Held weakly so this ViewModel does not keep the list ViewModel alive.
     */
    private var listViewModel: WeakReference<ListViewModel>? = null

    /// Variables Variables Variables /////
    val uid: String = UUID.randomUUID().toString()
    private var mFileName: String = ""
    private var mRecorder: MediaRecorder? = null
    private var recording = 0
    private var hasActionItems: Boolean? = false
    private var parentFormUId: String = ""
    internal val hashMap = HashMap<String, Boolean>()

    var title: String = ""
    private var count = 0
    private var count1 = 0
    internal var sectionSize = 0
    internal var validField = false
    internal var validFieldFlag = false
    private var executeOnceAfterRecordResponse: Int = 0
    private var formDataWithContentOld: FormDataWithContent? = null
    private var cellForRelatadData: DapCell.RelatedDocumentsHeader? = null
    private var isDuplicateCheck = false
    private var isDuplicateData = false
    private var lastEditedRepeaterPosition: Int? = null
    private var lastEditedControlIdentifier: ControlIdentifier? = null
    private var isRelatedDataAddClickbtn = false
    private var backNavigationAfterAutosave = false


    /**
     * Returns an empty FormDataWithContent, never null, when no form is loaded or nothing matches
     * the cell.
     */
    fun getDataWithContentForActionItem(cell: DapCell.ActionItemCard): FormDataWithContent {
        return if (formDataWithContent != null) {
            formDataWithContent?.getDataWithContentForActionItem(cell.controlUid, cell.position)
                ?: FormDataWithContent()
        } else {
            FormDataWithContent()
        }
    }

    open fun queryFormDataWithContent(onContent: ResultCallback): Job {
        // The returned Job is the IO load. The callback comes from a second launch on Main, which
        // is also cancelled when the ViewModel is cleared.
        return viewModelScope.launch(Dispatchers.IO) {
            val formContent = dapFormContentDao.getContent(formUid)
            viewModelScope.launch(Dispatchers.Main) {
                notifyFormContent(formContent, onContent)
            }
        }
    }

    fun queryFormDataWithContent(
        formUid: String,
        dataUid: String,
        StatusOfEmpty: Boolean,
        onResult: ContentResultCallback
    ) {
        // This scope is not tied to viewModelScope, so the query and its callback still run after
        // the ViewModel is cleared.
        CoroutineScope(Dispatchers.IO).launch {
            dapFormDataDao.deleteFormData(formUid)
            dapFormDataDao.deleteFormData(dataUid)
            val formData = dapFormDataDao.getFormData(dataUid)

            // A stored record is edited through the copy from copyFormData, and null stands for no
            // stored record.
            val dataToEdit = if (formData != null) {
                dapFormDataDao.copyFormData(formData)
            } else null
            // get a content of a form.
            val formContent = dapFormContentDao.getContent(formUid)

            if (dataToEdit == null) {
                // Every result goes back through Dispatchers.Main, so the callback always runs on
                // the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    sendEmptyResult(onResult, formContent, formUid, formData, dataUid)
                }
                // Returning here skips building cells and summary, because there is no record to
                // show.
                return@launch
            }
            val formContent1 = dapFormContentDao.getContent(formUid)
            if (formContent1 != null) {
                // Types are corrected before the content is wrapped, so cells and summary are
                // built from the corrected values.
                correctTypes(formContent1)

                formDataWithContent = FormDataWithContent(formContent1, dataToEdit)
                // A null title is translated as an empty string.
                title = labels.translate(formContent1.title ?: "")
                val cellsArray: MutableList<DapCell> =
                    formDataWithContent?.asCellsArray() ?: mutableListOf()
                // get form summery from the list of cells

                var formSummery: MutableList<FormSummeryItem> =
                    formDataWithContent?.getFormSummery(cellsArray, "") ?: mutableListOf()
                // When the caller asks for the empty state and the summary is empty, a single
                // blank item is put in its place so the callback never gets an empty list.
                if (StatusOfEmpty && formSummery.isEmpty()) {
                    formSummery = mutableListOf()
                    formSummery.add(FormSummeryItem(" ", " "))
                }
                CoroutineScope(Dispatchers.Main).launch {
                    sendFormSummary(onResult, cellsArray, formSummery, formContent1, formData)
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    sendNoContent(onResult, formContent1, formData)
                }
            }
        }
    }

    fun getDataWithContentForActionItem(cell: DapCell.MultipleActionItemHeader): FormDataWithContent {
        return if (formDataWithContent != null) {
            // A header belongs to no single row, so -1 is passed in place of a cell position.
            formDataWithContent?.getDataWithContentForActionItem(cell.controlUid, -1)
                ?: FormDataWithContent()
        } else {
            FormDataWithContent()
        }
    }

    internal fun checkAndResetDependentFields(control: DapCell.Control): Boolean {
        // Returns false when no form data is loaded yet.
        return formDataWithContent?.checkAndResetDependentFields(control) ?: false
    }

    private val gson: Gson by inject()
    private val userInfo: UserInfo by inject()
    private val locationInfo: LocationInfo by inject()
    private val labels: Labels by inject()
    private val language: Language by inject()
    private var requestParameterValue: Parameter? = null
    private val dapFormLookupDao: DapFormLookupDao by inject()
    private val dapFormCustomLookupDao2: DapFormCustomLookupDao2 by inject()
    private val dapLookUpMetadataDao: DapLookUpMetadataDao by inject()

    private val dapOutboxDataUploader: DapOutboxDataUploader by inject()
    private val dapBinaryOutboxDataUploader: DapBinaryOutboxDataUploader by inject()
    private val dapOutboxDao: DapOutboxDao by inject()
    private val dapBinaryOutboxDao: DapBinaryOutboxDao by inject()
    private val repository: Repository by inject()


    private val fileRepository: FileRepository by inject()
    private val gpsProvider: GpsProvider by inject()

    private val logger: Logger by inject()
    private val dateFormat: DateFormat by inject()

    companion object {
        private const val KEY_EMPTY_STRING = ""
        private const val KEY_COMMA = " ,"
        private const val KEY_AND = " and"

        // Lookup metadata keys
        private const val KEY_JSON_EXTRACT = "json_extract"
        private const val KEY_IS_ACTIVE = "IsActive"
        private const val KEY_EQUAL = "Eq"
        private const val KEY_EQUAL_IN = "IN"
        private const val KEY_EQUAL_NOT_IN = "NOT IN"
        private const val KEY_SYSTEM_LOOKUP_OPTIONS_COLUMN = "data"


    }
}
