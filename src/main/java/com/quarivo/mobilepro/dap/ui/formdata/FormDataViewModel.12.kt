package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.quarivo.mobilepro.dap.DapAnalytics
import com.quarivo.mobilepro.dap.DapConfig
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlIdentifier
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapDependencyHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.data.common.LocationEntity
import dao.DapBinaryOutboxDao
import dao.DapFormContentDao
import dao.DapFormCustomLookupDao
import dao.DapFormDataDao
import dao.DapFormLookupDao
import dao.DapLookUpMetadataDao
import dao.DapOutboxDao
import formlist.ListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * Holds the loaded form and publishes it as cell lists through LiveData. Its dependencies are
 * injected lazily through Koin on first access.
 */
open class FormDataViewModel : ViewModel(), KoinComponent {

    val dapFormDataDao by inject<DapFormDataDao>()
    val dapFormContentDao by inject<DapFormContentDao>()
    val dapFormLookupDao by inject<DapFormLookupDao>()
    val dapFormCustomLookupDao2 by inject<DapFormCustomLookupDao>()
    val dapLookUpMetadataDao by inject<DapLookUpMetadataDao>()

    val dapOutboxDataUploader by inject<DapConfig>()
    val dapBinaryOutboxDataUploader by inject<DapAnalytics>()

    val dapOutboxDao by inject<DapOutboxDao>()
    val dapBinaryOutboxDao by inject<DapBinaryOutboxDao>()

    val gson by inject<Gson>()
    val locationInfo by inject<LocationEntity>()

    val dateFormat by inject<SimpleDateFormat>()

    var lastEditedControlIdentifier: ControlIdentifier? = null
    var lastEditedRepeaterPosition: Int? = null

    /**
     * Held weakly so this model does not keep the list screen's model alive. Once it is collected,
     * the uid getters below fall back to an empty string.
     */
    var listViewModel: WeakReference<ListViewModel>? = null
    var executeOnceAfterRecordResponse: Int = 0

    val formDataWithContentLiveData = MutableLiveData<ArrayList<DapCell>>()
    val formDataContentLiveData = MutableLiveData<MutableList<DapCell>>()
    val liveDataForMulitpickList = MutableLiveData<DapCell.MultipickListControl>()

    var formDataWithContentOld: FormDataWithContent? = null
        private set

    var formDataWithContent: FormDataWithContent? = null
        private set

    var backNavigationAfterAutosave = false

    var hasActionItems: Boolean? = null

    var cellForRelatadData: DapCell.RelatedDocumentsHeader? = null

    fun getFormdataContentPermissionsOnly(value: String): LiveData<MutableList<DapCell>> {
        var liveData = MutableLiveData<MutableList<DapCell>>()
        // Always posts exactly one value. A data uid with no stored content yields an empty list
        // rather than no emission.
        viewModelScope.launch(Dispatchers.IO) {
            val formContent = dapFormContentDao.getByDataUid(value)
            if (formContent == null) {
                liveData.postValue(mutableListOf())
                return@launch
            }

            val cells = FormDataWithContent(formContent).asCellsArray(true)
            liveData.postValue(cells)
        }
        return liveData
    }

    /**
     * Logs and returns an empty string when the list model is unset or already collected, so
     * callers must treat an empty result as "no uid".
     */
    fun getDataUid(): String {
        return listViewModel?.get()?.dataUid ?: run {
            Logger.error("Get dataUid failed to receive listModel")
            ""
        }
    }

    fun getFormUid(): String {
        return listViewModel?.get()?.formUid ?: run {
            Logger.error("Get formUid failed to receive listModel")
            ""
        }
    }

    open fun getFormMetaDataLookups(): LiveData<String?> {
        val liveData = MutableLiveData<String?>()
        var responseFod: String? = ""

        // A missing metadata row posts null. A thrown exception posts the initial empty string
        // instead, so observers can tell the two cases apart.
        viewModelScope.launch {
            try {
                responseFod = dapLookUpMetadataDao.getLookupsMetaData()?.data
                liveData.postValue(responseFod)
            } catch (exception: Exception) {
                exception.printStackTrace()
                liveData.postValue(responseFod)
            }
        }

        return liveData
    }

    fun editNotesInRelatedDocument(cell: DapCell.RelatedDocumentCard, notes: String?) {
        viewModelScope.launch(Dispatchers.Default) {
            formDataWithContent?.editNotesInRelatedDocument(
                cell,
                notes
            )
        }
    }

    fun getAlreadySelectedRelatedDocuments(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> {
        return formDataWithContent?.getAlreadySelectedRelatedDocuments(
            cell
        ) ?: arrayListOf()
    }

    fun editDapFileAnnotation(
        controlUid: String,
        position: Int,
        repeaterUid: String?,
        repeaterRecord: Int?,
        data: ArrayList<DapControlValue>,
    ){
        viewModelScope.launch(Dispatchers.Default) {
            formDataWithContent?.editDapFileAnnotation(
                controlUid,
                position,
                repeaterUid,
                repeaterRecord,
                data
            )

            // Rebuilds and posts the whole cell list so the screen reflects the edited annotation.
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    fun getFormUidBySourceUIDNew(sourceUID: String, getFormUid: (String) -> Unit) {
        var formUid = ""
        // Runs in its own scope rather than viewModelScope, so clearing this model does not cancel
        // it. The callback is delivered on Main, with an empty string when no record matches the
        // source uid.
        CoroutineScope(Dispatchers.IO).launch {
            dapFormDataDao.queryBySourceUid(sourceUID)
            formUid = dapFormDataDao.getBySourceUid(sourceUID)?.formUid ?: ""
            CoroutineScope(Dispatchers.Main).launch {
                getFormUid(formUid)
            }
        }
    }

    fun getControls(): ArrayList<DapControl> {
        // Requires a loaded form; with none, the non-null assertion throws.
        return formDataWithContent?.getAllDependentControls()!!
    }

    open fun getCustomLookups2(
        type: String,
        displayField: String,
        addDisplayField: String,
        holder: DapDependencyHolder?,
        list: ArrayList<Value>?,
        dependencyValue: Any?
    ): LiveData<ArrayList<DapControlValue>> {
        val lookupsLiveData = MutableLiveData<ArrayList<DapControlValue>>()
        // Built on the calling thread before the query is launched on IO.
        var filterQuery = dataSourceFilterQueryConstruction(list)
        var isFirstLoad = true
        viewModelScope.launch(Dispatchers.IO) {
            val lookups = dapFormCustomLookupDao2.getLookups(
                type,
                displayField,
                addDisplayField,
                filterQuery,
                holder,
                dependencyValue,
                isFirstLoad
            )
            isFirstLoad = false
            lookupsLiveData.postValue(lookups)
        }
        return lookupsLiveData
    }

    fun getDataWithContentForFileAnnotation(cell: DapCell.FileControl): FormDataWithContent {
        // Falls back to an empty instance when no form is loaded.
        return formDataWithContent?.getDataWithContentForFileAnnotation(cell.value.annotation)
            ?: FormDataWithContent()
    }

    /**
     * Each uid must resolve to a DapControl, or the cast throws, and the list must be non-empty
     * for the final trim to work. For example, uids whose labels are "Site" and "Area" build
     * "Site,Area," and return "Site,Area".
     */
    fun getLablesFromUid(item: ArrayList<String>): String {
        var labels = ""
        for (uid in item) {
            val control = formDataWithContent?.getControl(uid.toString()) as DapControl
            labels = labels + control.properties.label.value + ","
        }
        // drops the trailing separator
        return labels.subSequence(0, labels.length - 1).toString()
    }
}
