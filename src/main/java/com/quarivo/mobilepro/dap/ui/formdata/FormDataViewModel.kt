/*
 * Backs the form-data screen. It loads a form's content and one record from the DAO stores, wraps
 * them in the shared formDataWithContent field, and republishes the cell list through
 * formDataWithContentLiveData after each edit. Edits such as files, repeater rows, related
 * documents, auto-population and masking all change that one object and then post asCellsArray
 * again. Saving validates the record, removes deleted repeater rows, stamps update or creation
 * data, writes the record, queues outbox batches and binary file rows, and starts both uploaders.
 * Lookup lists come from data-source filters turned into json_extract SQL fragments, and the form
 * and record uids are read through a weakly held ListViewModel, so that reference must be set
 * before loading.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import android.app.Application
import android.media.MediaRecorder
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.reflect.TypeToken
import com.quarivo.mobilepro.dap.DapBinaryOutboxDataUploader
import com.quarivo.mobilepro.dap.DapLogEvent
import com.quarivo.mobilepro.dap.DapOutboxDataUploader
import com.quarivo.mobilepro.dap.FileRepository
import com.quarivo.mobilepro.dap.GpsLocationResult
import com.quarivo.mobilepro.dap.GpsProvider
import com.quarivo.mobilepro.dap.Labels
import com.quarivo.mobilepro.dap.Logger
import com.quarivo.mobilepro.dap.ScriptHandler
import com.quarivo.mobilepro.dap.store.DapRepository
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlIdentifier
import com.quarivo.mobilepro.dap.store.entities.metadata.ControlWithDataHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapDependencyHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.store.entities.metadata.DapLookupHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapRelatedDocument
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.EditedFileHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataUserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.FormSummeryItem
import com.quarivo.mobilepro.dap.store.entities.metadata.SaveResult
import com.quarivo.mobilepro.dap.store.entities.metadata.UserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.getControl
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.FilterProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.dap.store.entities.outbox.BatchStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryDapOutboxResponse
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryOutboxStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.DapBinaryOutboxEntity
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxBatch
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxEntity
import com.quarivo.mobilepro.dap.store.entities.outbox.DapOutboxExclusionStrategy
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell
import com.quarivo.mobilepro.dap.ui.summery.ControlData
import com.quarivo.mobilepro.data.base.BaseEntity
import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import com.quarivo.mobilepro.data.calendar.OrphanActionItemEntity
import com.quarivo.mobilepro.data.common.FieldMappings
import com.quarivo.mobilepro.data.common.LanguageEntity
import com.quarivo.mobilepro.data.common.LocationEntity
import com.quarivo.mobilepro.data.common.UserEntity
import core.AppSettings
import core.DateRange
import dao.DapBinaryOutboxDao
import dao.DapFormContentDao
import dao.DapFormCustomLookupDao
import dao.DapFormDataDao
import dao.DapFormLookupDao
import dao.DapLookUpMetadataDao
import dao.DapOutboxDao
import dates.DateStrings
import formatting.TimeLabelFormatter
import formlist.ListViewModel
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import managers.FieldMappingRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import permissions.PermissionChecker
import preferences.AppPreferences
import repository.CalendarRepository
import search.CalendarSearchRepository
import session.LocationSession
import timber.log.Timber
import utils.DateLabelFormatter

/**
 * Holds one record being edited, plus the flags that steer loading and saving. Construction needs
 * the saved state to carry a "uid" entry, because the uid field reads it with a non-null
 * assertion. The injected DAOs and helpers are resolved lazily by Koin on first use, so nothing is
 * looked up until a method touches them.
 */
open class FormDataViewModel(application: Application, private val savedStateHandle: SavedStateHandle) : AndroidViewModel(application), KoinComponent {
    /**
     * LiveData to hold the form data content
     */
    private val formDataContentLiveData = MutableLiveData<Any>()
    /**
     * Exposed only through getNotifyAlertDialog, which hands out the mutable instance, so
     * observers and posters share one object.
     */
    private val notifyAlertDialog = MutableLiveData<Any>()
    /** Local cell representation which container live data */
    val formDataWithContentLiveData = MutableLiveData<ArrayList<DapCell>?>()
    private val liveDataForMulitpickList = MutableLiveData<Any>()
    /**
     * Resolved lazily from Koin the first time a method uses it, like the other DAOs declared with
     * by inject.
     */
    val dapFormDataDao: DapFormDataDao by inject()
    val dapFormContentDao: DapFormContentDao by inject()
    /** Wrapper object containing additional formData properties. */
    var formDataWithContent: FormDataWithContent? = null
    /**
     * Source of formUid and dataUid. It is held weakly, so once the list model is collected those
     * getters log an error and return an empty string, and setFormUid and setDataUid only log.
     */
    var listViewModel: WeakReference<ListViewModel>? = null

    /// Variables Variables Variables /////
    private var mFileName: String = ""
    private var mRecorder: MediaRecorder? = null
    private var recording = 0
    /**
     * Read in save: any value other than true, including null, makes createBatch mark the outbox
     * batch with isDapSave = true.
     */
    var hasActionItems: Boolean? = null
    private var parentFormUId: String = ""
    /**
     * Keyed by repeater record uid. validateControlFieldForRepeater stores true for rows whose
     * value is filled, and its result is true only when no entry in this map is false.
     */
    internal val hashMap = HashMap<String, Boolean>()

    /**
     * Translated form title, set when content is loaded by either query method.
     */
    var title: String = ""
    /**
     * Counts calls to removeSectionWiseField with isEnabled true. The clearing work runs only in
     * the call that raises it to 1.
     */
    private var count = 0
    /**
     * Same counter for removeAllMaskingControlValues: only the call that raises it to 1 clears the
     * masked values.
     */
    private var count1 = 0
    internal var sectionSize = 0
    internal var validField = false
    /**
     * Shared result slot. Both validation helpers write it from Dispatchers.Default coroutines and
     * then return it as their Deferred result.
     */
    internal var validFieldFlag = false
    private var executeOnceAfterRecordResponse: Int = 0
    /**
     * Second FormDataWithContent built from the stored record, not the duplicated one, when
     * queryFormDataWithContentAsCells loads the screen.
     */
    private var formDataWithContentOld: FormDataWithContent? = null
    private var cellForRelatadData: DapCell.RelatedDocumentsHeader? = null
    /**
     * When true, loading gives the cloned record a new uid and mixed permissions, and save treats
     * the record as new, clears its update stamps and sends it as an ADD.
     */
    private var isDuplicateCheck = false
    /**
     * Passed to changeAddStatusForRepeaterRecords during save and to
     * addFilenameForDeleteWhenDocumentSaved when a file is deleted.
     */
    private var isDuplicateData = false
    /**
     * Row position of the last edited text input; updateValue sets it to null for any other
     * control type.
     */
    private var lastEditedRepeaterPosition: Int? = null
    /**
     * Control and repeater uid of the last edited TextBox, Numeric or TextArea cell; updateValue
     * sets it to null for other types.
     */
    private var lastEditedControlIdentifier: ControlIdentifier? = null
    private var isRelatedDataAddClickbtn = false
    private var backNavigationAfterAutosave = false


    /**
     * Builds a sub-form view for one action-item card from its control uid and position. It
     * returns an empty FormDataWithContent, never null, when no record is loaded or the delegate
     * returns null.
     */
    fun getDataWithContentForActionItem(cell: DapCell.ActionItemCard): FormDataWithContent {
        return if (formDataWithContent != null) {
            formDataWithContent?.getDataWithContentForActionItem(cell.controlUid, cell.position)
                ?: FormDataWithContent()
        } else {
            FormDataWithContent()
        }
    }

    /**
     * Reads the content for the current formUid on IO, then switches to Main to pass it to
     * notifyFormContent. Missing content means the callback is never called. The returned Job is
     * the outer IO launch, which can finish before the Main callback has run.
     */
    open fun queryFormDataWithContent(onContent: ResultCallback<DapFormContent>): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val formContent = dapFormContentDao.getContent(formUid)
            // Launched as a separate child of viewModelScope, so clearing the ViewModel cancels
            // the callback.
            viewModelScope.launch(Dispatchers.Main) {
                formContent?.let { notifyFormContent(this@FormDataViewModel, it, onContent) }
            }
        }
    }

    /**
     * Loads the record dataUid and the form formUid (the parameters shadow the properties) on a
     * standalone IO scope that is not tied to the ViewModel's lifecycle. It reports on Main
     * through one of three callbacks: sendEmptyResult when no stored record exists,
     * sendFormSummary when content is found, and sendNoContent otherwise. On the summary path it
     * also replaces formDataWithContent and title.
     */
    fun queryFormDataWithContent(
        formUid: String,
        dataUid: String,
        StatusOfEmpty: Boolean,
        onResult: ContentResultCallback
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val formData = dapFormDataDao.getFormData(dataUid)

            // The record handed on is the result of copyFormData rather than the entity just
            // fetched; when no record is stored this stays null and the empty-result path is
            // taken.
            val dataToEdit = if (formData != null) {
                dapFormDataDao.copyFormData(formData)
            } else null
            // get a content of a form.
            val formContent = dapFormContentDao.getContent(formUid)

            // The first content read is used only on this path, for sendEmptyResult; return@launch
            // ends the IO coroutine.
            if (dataToEdit == null) {
                CoroutineScope(Dispatchers.Main).launch {
                    sendEmptyResult(onResult, formContent, formUid, formData, dataUid)
                }
                return@launch
            }
            // Content is read a second time here. This instance is the one that gets its types
            // corrected, is wrapped with the record, and is passed to the summary callback.
            val formContent1 = dapFormContentDao.getContent(formUid)
            if (formContent1 != null) {
                // Called with only the content, so every flag is at its default. In effect only
                // the Numeric Integer to Decimal change and the offline branch run.
                correctTypes(formContent1)

                formDataWithContent = FormDataWithContent(formContent1, dataToEdit)
                title = labels.translate(formContent1.title ?: "")
                val cellsArray: ArrayList<DapCell> =
                    formDataWithContent?.asCellsArray() ?: arrayListOf()
                // get form summery from the list of cells

                var formSummery: MutableList<FormSummeryItem> =
                    formDataWithContent?.getFormSummery(cellsArray, "") ?: mutableListOf()
                // With StatusOfEmpty set, an empty summary becomes one item holding blank strings,
                // so the caller always has one row to show.
                if (StatusOfEmpty && formSummery.isEmpty()) {
                    formSummery = mutableListOf()
                    formSummery.add(FormSummeryItem(" ", " "))
                }
                // Callbacks run on a new Main scope each time, independent of viewModelScope, so
                // they can fire after the screen has gone.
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

    /**
     * Header variant: passes -1 as the position, since the header belongs to the whole control
     * rather than one card. It returns an empty FormDataWithContent when no record is loaded.
     */
    fun getDataWithContentForActionItem(cell: DapCell.MultipleActionItemHeader): FormDataWithContent {
        return if (formDataWithContent != null) {
            formDataWithContent?.getDataWithContentForActionItem(cell.controlUid, -1)
                ?: FormDataWithContent()
        } else {
            FormDataWithContent()
        }
    }

    /**
     * Delegates to the loaded record; false when none is loaded.
     */
    internal fun checkAndResetDependentFields(control: DapCell.Control): Boolean {
        return formDataWithContent?.checkAndResetDependentFields(control) ?: false
    }

    private val gson: Gson by inject()
    private val userInfo: UserEntity by inject()
    private val locationInfo: LocationEntity by inject()
    private val labels: Labels by inject()
    private val language: LanguageEntity by inject()
    private var requestParameterValue: Parameter? = null
    val dapFormLookupDao: DapFormLookupDao by inject()
    val dapFormCustomLookupDao2: DapFormCustomLookupDao by inject()
    private val dapLookUpMetadataDao: DapLookUpMetadataDao by inject()

    /**
     * Uploaders run at the end of save, after the outbox rows for the record and its files have
     * been inserted.
     */
    private val dapOutboxDataUploader: DapOutboxDataUploader by inject()
    private val dapBinaryOutboxDataUploader: DapBinaryOutboxDataUploader by inject()
    private val dapOutboxDao: DapOutboxDao by inject()
    private val dapBinaryOutboxDao: DapBinaryOutboxDao by inject()
    /**
     * Used for lookup display names, active flags, auto-populate reads and strike-out checks.
     */
    private val repository: DapRepository by inject()


    /**
     * Copies, saves, renames and deletes the local files attached to controls.
     */
    private val fileRepository: FileRepository by inject()
    private val gpsProvider: GpsProvider by inject()

    private val logger: Logger by inject()
    private val dateFormat: SimpleDateFormat by inject()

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

        // Delay in milliseconds that removeAllMaskingControlValues waits after clearing each
        // masked cell.
        const val RECEIVE_TIMEOUT=500


    }
    /**
     * Returns false at once unless the control has autopopulate switched on. Otherwise it resolves
     * the trigger control's current value, from the record or from row repeaterIndex of its parent
     * repeater, and for each {Key, Value} map in valueDataSource whose Key names a DapControl it
     * calls setAutoPopulateValue. The result is true when at least one such target exists, even if
     * the trigger value was null and nothing was written.
     */
    suspend fun checkAutoPopulate(
        control: DapControl,
        repeaterIndex: Int? = null,
        overwrite: Boolean,
    ): Boolean {
        if (!control.properties.autopopulate.value) return false

        var wasAutoPopulated = false
        val autopopulateData = control.properties.autopopulate.valueDataSource
        val useCustomDataSource = control.properties.useCustomDataSource.value
        // Only a list of maps is handled. Any other shape of valueDataSource leaves the result
        // false.
        if (autopopulateData is ArrayList<*>) {
            // Without a data source name nothing can be looked up, so the method returns false
            // before scanning targets.
            val dataSource = control.properties.dataSource.value ?: return false

            val parentSection = formDataWithContent?.getParentSection(control.uid)
            // Outside a repeater the trigger's value is read directly by its uid. Inside one, the
            // repeater's list value is read and the value is taken from the requested row.
            val parentControlValue = if (parentSection?.dataType != "Repeater") {
                //TODO Check here for control which is non repeater
                formDataWithContent?.getDapControlValue(control.uid)
            } else {
                val parentControlUid = parentSection?.uid
                val repeaterValueControl = if (parentSection != null && parentControlUid != null) {
                    formDataWithContent?.getDapControlValue(parentControlUid)
                } else {
                    null
                }
                Timber.d("Repeater Record : "+repeaterValueControl?.value + "}")

                val repeaterRecordValue = formDataWithContent?.anyAsRepeaterValue(repeaterValueControl?.value)
                // Without a row index, or when the repeater has no value, an empty list is
                // searched. The index must be within the repeater's rows, because the list access
                // has no bounds check.
                val valueArray = if (repeaterIndex != null && repeaterRecordValue != null)
                    repeaterRecordValue[repeaterIndex].values
                else
                    arrayListOf()

                formDataWithContent?.getDapControlValueFromRepeaterRecord(control.uid, valueArray)
            }
            Timber.d("ParentControlValue before Save: " + parentControlValue)
            for (autoPopulateItem in autopopulateData) {
                if (autoPopulateItem is Map<*, *>) {
                    val keyValueMap : Map<*,*> = autoPopulateItem
                    // Key is the uid of the control to fill. Value names the column to read from
                    // the source record and is passed on as the controlUid argument.
                    val unitUid = keyValueMap["Key"] as? String
                    val valueText = keyValueMap["Value"] as? String
                    if (unitUid != null && valueText != null) {
                        val autoPopulateControl = formDataWithContent?.getControl(unitUid)
                        if (autoPopulateControl is DapControl) {
                            // A null trigger value skips the write, but the target still counts
                            // toward the true result below.
                            if(parentControlValue != null) {
                                // Positional arguments: valueText goes to the controlUid
                                // parameter, dataSource to formUid, useCustomDataSource to
                                // isKeyField, and overwrite to fromControlValue.
                                setAutoPopulateValue(
                                    autoPopulateControl,
                                    valueText,
                                    dataSource,
                                    useCustomDataSource,
                                    parentControlValue,
                                    repeaterIndex,
                                    overwrite
                                )
                            }
                            wasAutoPopulated = true
                        }
                    }
                }
            }
        }
        return wasAutoPopulated
    }
    /**
     * Called from addRecordToRepeater after a row has been appended. It runs auto-population,
     * without overwrite, for every autopopulate control of the repeater against the last row, and
     * republishes the cells after each one. The unchecked cast needs the repeater's value to be a
     * non-null ArrayList; otherwise it throws.
     */
    private suspend fun checkIfRepeaterHasaDefaultValueAndCheckAutoPopulate(controlUid: String) {
        val section = formDataWithContent?.getControl(controlUid)
        if (section is DapSection) {
            val sectionValueStr = formDataWithContent?.getDapControlValue(controlUid)?.value

            val repeaterRecordValues = sectionValueStr as ArrayList<*>
            formDataWithContent?.anyAsRepeaterValue(sectionValueStr)

            // Assumes the new row was appended at the end. For example, with two rows, index 1 is
            // the one just added.
            val lastRecordPosition = repeaterRecordValues.size-1

            // Only direct controls of the repeater section are checked; the LiveData is set
            // directly because the caller runs on Main.
            for (repeaterControls in section.controls) {
                if(repeaterControls.properties.autopopulate.value) {
                    checkAutoPopulate(repeaterControls, lastRecordPosition, false)
                    formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
                }
            }

        }
    }

    /**
     * Rounds only when roundOffDigits is set and the control is a Numeric Decimal with non-empty
     * text other than "null". For example, "2.345" with 2 digits goes through
     * DateLabelFormatter.roundValue and then formatNumber. Every other input comes back as its
     * string form, so a null rawValue becomes "null".
     */
    private fun checkRoundOffValue(rawValue: String?, control: DapControl) : String{
        var value: String? = rawValue
        // The digit count is parsed from the property's text, so it must be an integer string.
        if(control.properties.roundOffDigits.value != null) {
            if(control.dataType == "Decimal" && rawValue != null && rawValue.isNotEmpty())
                if(control.controlType == "Numeric" && rawValue != null && rawValue.length > 0 && rawValue != "null") {
                    value = DateLabelFormatter.formatNumber(DateLabelFormatter.roundValue(rawValue.toDouble(), control.properties.roundOffDigits.value.toString().toInt()))
                }
        }
        return value.toString()
    }

    /**
     * Sets the stored value of a control or section to null. The second argument is stored as the
     * DapControlValue's dataType, and every caller passes the control's or section's dataType
     * there. A null controlUid, or no loaded record, does nothing.
     */
    private fun checkUpdateNullsToRepeaterAndSection(
        controlUid: String?,
        localUid: String = "",
    ) {
        val formDataWithContent = formDataWithContent
        if (controlUid != null) {
            // The value is written through setDapControlValue at the record level, so a repeater
            // uid clears the whole repeater value.
            formDataWithContent?.setDapControlValue(
                controlUid = controlUid,
                dapControlValue = DapControlValue(
                    controlUid = controlUid,
                    value = null,
                    dataType = localUid
                )
            )
        }
    }

    /** Cleans up the temporary file directory. */
    open suspend fun cleanupTmpFileDirectory() {
        // Failures are printed and swallowed, so a cleanup error never aborts the save that calls
        // this.
        try {
            fileRepository.cleanupTmpFiles()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adjusts the data types of the form's controls and pre-fills default values and
     * data source filters from the mapped fields.
     */
    fun correctTypes(
        formContent: DapFormContent?,
        shouldMarkCurrentUserAsSupervisor: Boolean = false,
        thisAuditFor: String? = "",
        ohsInfoEmployee: ArrayList<String>? = arrayListOf(),
        currentUserUID: String? = "",
        locationSearch: ArrayList<String>? = ArrayList(),
        shouldMarkCurrentUserAsEmployeeSelfRegister: Boolean = false,
        isCurrentLocation: Boolean = false,
        isIncidentLocation: String? = "",
        incidentLocations: ArrayList<Int>? = arrayListOf(),
        currentLocationId: String? = ""
    ) {
        // Supervisor mode grants all six permission flags on the content.
        if (shouldMarkCurrentUserAsSupervisor) {
            formContent?.userPermissions =
                UserPermissions(true, true, true, true, true, true)
        }
        // Self-register mode grants five flags; the fourth is true only when isCurrentLocation is
        // false.
        if (shouldMarkCurrentUserAsEmployeeSelfRegister) {
            if (formContent != null) {
                formContent.userPermissions =
                    UserPermissions(true, true, true, !isCurrentLocation, true, true)
            }
        }
        if (!AppSettings.getInstance().isOnline) {
            GlobalScope.launch(Dispatchers.Main) {
                val formDap = dapFormContentDao.getFormContent(formUid)
                if (formDap != null) {
                    formDap.uniqueConfig?.uniqueControls
                }
            }
        }

        // Every control of every section passes through the same chain, so the field-mapping
        // lookups below run once per control.
        if (formContent != null) {
            val sections = formContent.sections
            if (sections != null) {
                sections.forEach {
                    val controls = it.controls
                    controls.forEach control@{ control->
                        if (control.controlType == "Numeric")
                        {
                            // Numeric Integer controls become Decimal, so the later code for
                            // Decimal values, such as rounding and LazilyParsedNumber parsing,
                            // covers them as well.
                            if (control.dataType == "Integer") {
                                control.dataType = "Decimal"
                            }
                        }
                        // In self-register mode, the entity found for currentLocationId supplies
                        // two mapped field uids. The control matching IncidentUID gets
                        // isIncidentLocation as its default. The control matching IncidentTypes
                        // gets incidentLocations without repeats in first-seen order, so [3, 5, 3]
                        // becomes [3, 5].
                        if (shouldMarkCurrentUserAsEmployeeSelfRegister) {
                            val currenEntity = FieldMappingRepository.getInstance()
                                .findEntity(currentLocationId)
                            if (currenEntity != null) {
                                val Field =
                                    FieldMappingRepository.getInstance().getFieldMapping(
                                        currenEntity.EntityId,
                                        "IncidentUID"
                                    )
                                if (control.uid == Field?.FormFieldUID) {
                                    control.properties?.defaultValue?.value = isIncidentLocation
                                }
                                val typeField =
                                    FieldMappingRepository.getInstance().getFieldMapping(
                                        currenEntity.EntityId,
                                        "IncidentTypes"
                                    )
                                if (control.uid == typeField?.FormFieldUID) {
                                    val intPlan = ArrayList<Int>()
                                    if (incidentLocations != null) {
                                        for (i in incidentLocations)
                                            if (!intPlan.contains(i)) {
                                                intPlan.add(i)
                                            }
                                    }
                                    control.properties.defaultValue.value = intPlan
                                }
                            }
                        }
                            // Supervisor mode looks up the entity named "Audit Acknowledgement".
                            // The non-null assertions below need that mapping to exist, or the
                            // call throws.
                            if (shouldMarkCurrentUserAsSupervisor) {

                            val currenEntity = FieldMappingRepository.getInstance()
                                .findEntity("Audit Acknowledgement")
                            // Employee
                            if (ohsInfoEmployee != null && ohsInfoEmployee.size > 0) {
                                // The Employee control's filter is replaced only when employee ids
                                // were given. It then holds a single Eq filter on Id that carries
                                // those ids, so dataSourceFilterQueryConstruction turns it into an
                                // IN clause.
                                val field = FieldMappingRepository.getInstance().getFieldMapping(
                                    currenEntity!!.EntityId,
                                    "Employee"
                                )
                                if (control.uid == field?.FormFieldUID) {
                                    control.properties?.dataSourceFilter =
                                        FilterProperty()
                                    control.properties?.dataSourceFilter?.text = "DataSourceFilter"
                                    control.properties?.dataSourceFilter?.value = ArrayList()
                                    val content = ArrayList<String>()
                                    for (temp in ohsInfoEmployee)
                                        content.add(temp)
                                    control.properties?.dataSourceFilter?.value!!.add(
                                        Value("Eq", "", "Id", content, "")
                                    )
                                }
                            }
                            // ThisAuditFor
                            val thisAuditForField = FieldMappingRepository.getInstance()
                                .getFieldMapping(
                                    currenEntity!!.EntityId,
                                    "ThisAuditFor"
                                )
                            // ThisAuditFor gets a one-item list as its default and AuditUID gets
                            // currentUserUID, both only when thisAuditFor is not null or empty.
                            if (!thisAuditFor.isNullOrEmpty() && control.uid == thisAuditForField?.FormFieldUID) {
                                control.properties?.defaultValue?.value = arrayListOf(thisAuditFor)
                            }
                            // AuditUID
                            val uidField = FieldMappingRepository.getInstance().getFieldMapping(
                                currenEntity.EntityId,
                                "AuditUID"
                            )
                            if (!thisAuditFor.isNullOrEmpty() && control.uid == uidField?.FormFieldUID) {
                                control.properties?.defaultValue?.value = currentUserUID
                            }
                            // LeadAuditor
                            val leadAuditorField = FieldMappingRepository.getInstance()
                                .getFieldMapping(
                                    currenEntity.EntityId,
                                    "LeadAuditor"
                                )
                            // LeadAuditor is always filtered again in supervisor mode, using the
                            // ids in locationSearch; a null list yields an Eq filter with no ids.
                            if (control.uid == leadAuditorField?.FormFieldUID) {
                                control.properties?.dataSourceFilter =
                                    FilterProperty()
                                control.properties?.dataSourceFilter?.text = "DataSourceFilter"
                                control.properties?.dataSourceFilter?.value = ArrayList()
                                val content = ArrayList<String>()
                                // A null locationSearch leaves content empty, which the string
                                // branch of the query builder skips because the list has no first
                                // element.
                                if (locationSearch != null)
                                    for (temp in locationSearch)
                                        content.add(temp)
                                control.properties?.dataSourceFilter?.value!!.add(
                                    Value("Eq", "", "Id", content, "")
                                )
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Turns each entry of modifiedFiles into file work. ADD entries, and UPDATE entries whose
	 * fileId is anything other than "406", get a new random id through updateFileId and a
	 * ReadyToUpload binary outbox row keyed by that id. DELETE entries remove the local file and
	 * queue a row with a random uuid. UPDATE entries whose id is "406" queue nothing. Each row
	 * carries the user's credentials, token and location and the file's repeater placement.
	 */
	private suspend fun createBinaryOutboxEntities(
		formDataWithContent: FormDataWithContent,
		isSignOfFlow: Boolean,
		resubmitRequired: Boolean
	) {
		formDataWithContent.modifiedFiles.forEach { (uri, modifiedUri) ->
			val oldFileInfo = modifiedUri.fileInfo

			// Added files, and updated files whose id is "406", get a new file id before they are queued
			if(modifiedUri.outboxAction != OutboxAction.ADD &&
				!(modifiedUri.outboxAction == OutboxAction.UPDATE && oldFileInfo.fileId != "406")){
				// This branch is reached by DELETE entries and by UPDATE entries with fileId
				// "406"; only DELETE does any work.
				if(modifiedUri.outboxAction == OutboxAction.DELETE) {
					fileRepository.deleteFile(oldFileInfo)
					// The row's uuid is random and unrelated to the file id, because the deleted
					// file keeps its old id.
					val dapBinaryOutboxEntity = DapBinaryOutboxEntity(
						uuid = UUID.randomUUID().toString(),
						fileUid = oldFileInfo.uid,
						type = oldFileInfo.type ?: "",
						formUid = formDataWithContent.data?.formUid ?: "",
						notSentUid = oldFileInfo.parentUid,
						controlUid = oldFileInfo.controlUid,
						fileName = oldFileInfo.name ?: "",
						outboxStatus = BinaryOutboxStatus.ReadyToUpload,
						outboxAction = modifiedUri.outboxAction,
						userName = userInfo.Username,
						password = if (userInfo.Password != null) AppPreferences.getInstance().getDecrypted(
							userInfo.Password,
							"LastPassword"
						) else "",
						apiToken = AppPreferences.getInstance()
							.getString("auth_token"),
						userId = userInfo.Id?.toInt() ?: 0,
						locationId = LocationSession.getInstance().getLocation()?.Id,
						repeaterUid = oldFileInfo.repeaterUid,
						repeaterRecord = oldFileInfo.repeaterRecord,
						repeaterPosition = oldFileInfo.repeaterPosition
					)
					// Rows are inserted one at a time; a failed insert throws out of save's
					// coroutine before the later entries are processed.
					dapBinaryOutboxDao.insert(dapBinaryOutboxEntity)
				}
			} else {
				// The new id is written to the file record first and then used as the outbox row's
				// uuid, so the two match.
				val newFileId = UUID.randomUUID().toString()
				fileRepository.updateFileId(oldFileInfo, newFileId)
				//create outbox for old file
				val dapBinaryOutboxEntity = DapBinaryOutboxEntity(
					uuid = newFileId,
					fileUid = oldFileInfo.uid,
					type = oldFileInfo.type ?: "",
					formUid = formDataWithContent.data?.formUid ?: "",
					notSentUid = oldFileInfo.parentUid,
					controlUid = oldFileInfo.controlUid,
					fileName = oldFileInfo.name ?: "",
					outboxStatus = BinaryOutboxStatus.ReadyToUpload,
					outboxAction = modifiedUri.outboxAction,
					userName = userInfo.Username,
					password = if (userInfo.Password != null) AppPreferences.getInstance().getDecrypted(
						userInfo.Password,
						"LastPassword"
					) else "",
					apiToken = AppPreferences.getInstance()
						.getString("auth_token"),
					userId = userInfo.Id?.toInt() ?: 0,
					locationId = LocationSession.getInstance().getLocation()?.Id,
					repeaterUid = oldFileInfo.repeaterUid,
					repeaterRecord = oldFileInfo.repeaterRecord,
					repeaterPosition = oldFileInfo.repeaterPosition
				)
				dapBinaryOutboxDao.insert(dapBinaryOutboxEntity)
			}
		}

		// The two flags are save's isRecordCreateFromRelatedDataControl and isBackToRelatedData.
		// Temporary files are kept when either is set.
		if(!isSignOfFlow && !resubmitRequired) {
			cleanupTmpFileDirectory()
		}
	}

	/**
	 * Joins one SQL fragment per filter Value, each starting with " and", for appending to a
	 * lookup query's WHERE clause. A null list gives "". For example, action Eq on column Id with
	 * values ["4","9"] gives " and (json_extract(data, '$.Id') IN (4, 9) AND (json_extract(data,
	 * '$.Id') IS NOT NULL))", since joinToString separates with ", ".
	 */
	internal fun dataSourceFilterQueryConstruction(dataSourceFilterList: ArrayList<Value>?): String {
		var sqlStateFilter = ""
		if (dataSourceFilterList != null) {
			for (i in dataSourceFilterList.indices) {
				var values = ""
				var operator = ""
				val dataSourceColumnName = dataSourceFilterList[i].dataSourceColumnName
				val dataSourceColumnValue = dataSourceFilterList[i].dataSourceColumnValue
				val dataSourceAction = dataSourceFilterList[i].dataSourceAction
				// Each date preset is passed to DateRange.setRange as a code string, and only
				// DateRange gives the code its meaning. Custom reads an explicit range from the
				// first value instead.
				when (dataSourceAction) {
					"Today" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1007"
						)
					"ThisWeek" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1005"
						)
					"ThisMonth" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1003"
						)
					"CurrentYear" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1109"
						)
					"LastMonth" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1001"
						)
					"Last30Days" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1002"
						)
					"Next30Days" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1105"
						)
					"Last60Days" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1101"
						)
					"Next60Days" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1106"
						)
					"Last3Months" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1102"
						)
					"Next3Months" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1107"
						)
					"Last6Months" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1103"
						)
					"Next6Months" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1108"
						)
					"LastYear" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForDateFilters(
							dataSourceColumnName,
							"1104"
						)
					"Custom" -> sqlStateFilter =
						sqlStateFilter + getQueryStringForCustomDates(
							dataSourceColumnName,
							dataSourceColumnValue
						)
					"Less" -> {
						// Less, LessEq, Greater and GreaterEq compare against the first value
						// without quotes and also let rows with no value through. Before and After
						// quote the value so it is compared as text.
						sqlStateFilter += getQueryStringForDecimalInteger(
							dataSourceColumnName,
							dataSourceColumnValue,
							"<"
						)
					}
					"LessEq" -> sqlStateFilter += getQueryStringForDecimalInteger(
						dataSourceColumnName,
						dataSourceColumnValue,
						"<="
					)
					"Greater" -> sqlStateFilter += getQueryStringForDecimalInteger(
						dataSourceColumnName,
						dataSourceColumnValue,
						">"
					)
					"GreaterEq" -> sqlStateFilter += getQueryStringForDecimalInteger(
						dataSourceColumnName,
						dataSourceColumnValue,
						">="
					)
					"Before" -> sqlStateFilter += getQueryStringForDecimalInteger(
						dataSourceColumnName,
						dataSourceColumnValue,
						"<",
						"Before"
					)
					"After" -> sqlStateFilter += getQueryStringForDecimalInteger(
						dataSourceColumnName,
						dataSourceColumnValue,
						">",
						"After"
					)
					else -> {
						// Fallback for actions without a case. Strings are matched as a list. An
						// empty list, or a first element that is not a String, falls to the
						// numeric branches, which return "" for an empty list.
						if (dataSourceColumnValue.size > 0 && dataSourceColumnValue[0]!!.javaClass.name == "java.lang.String") {
							if (dataSourceColumnName == "IsActive" || dataSourceColumnName == "LocationId" ||
								dataSourceColumnName == "Id"
							) {
								// Id, IsActive and LocationId values are inlined without quotes;
								// other columns get double quotes, so ["Open","Closed"] becomes
								// "Open", "Closed".
								values = dataSourceColumnValue.joinToString(transform = { "$it" })
							} else
								values =
									dataSourceColumnValue.joinToString(transform = { "\"$it\"" })
							// Eq becomes IN and requires the column to be present. Every other
							// action becomes NOT IN, which also accepts rows where the column is
							// null.
							if (dataSourceAction == "Eq") {
								operator = "IN"
							} else {
								operator = "NOT IN"
							}
							sqlStateFilter += if (operator == "IN") {
								" and (json_extract(data, '$.$dataSourceColumnName') $operator ($values) AND (json_extract(data, '$.$dataSourceColumnName') IS NOT NULL))"
							} else {
								" and (json_extract(data, '$.$dataSourceColumnName') $operator ($values) OR (json_extract(data, '$.$dataSourceColumnName') IS NULL))"
							}
						} else if (dataSourceAction == "Eq") {
							// Non-string Eq compares with == against the first value only and
							// excludes rows without the column.
							sqlStateFilter += getQueryStringForDecimalInteger(
								dataSourceColumnName,
								dataSourceColumnValue,
								"==",
								"Eq"
							)
						} else {
							// Every other non-string action compares with != against the first
							// value, and rows without the column still pass.
							sqlStateFilter += getQueryStringForDecimalInteger(
								dataSourceColumnName,
								dataSourceColumnValue,
								"!="
							)
						}
					}
				}
			}
		}
		return sqlStateFilter
	}

	/**
	 * Returns 1 for Show, 0 for Hide, and -1 when no keys exist or no key lists the control for
	 * the current user. Keys are scanned in order and a later match overwrites an earlier one.
	 * return@controlsEach ends only the current control's lambda, not the scan.
	 */
	private fun findAccessActionsForExportButtonWithUid(controlUid: String): Long {

		return formDataWithContent?.content?.accessKeys?.run {
			var accessKey = -1L

			// A key applies when the user matches any one of its roles, groups, record-creator
			// types or custom users.
			forEach { key ->
				key.controls?.forEach controlsEach@{ control ->
					if (control == controlUid) {
						if (formDataWithContent?.currentUserHasRoles(key.roles) == true ||
							formDataWithContent?.currentUserHasGroups(key.groups) == true ||
							formDataWithContent?.currentUserHasRecordCreater(key.userTypes) == true ||
							formDataWithContent?.currentUserHasCustomRoles(key.customUsers)
								== true
						) {
							when (key.action) {
								"Show" -> {
									accessKey = 1
									return@controlsEach
								}
								"Hide" -> {
									accessKey = 0
									return@controlsEach
								}
							}
						}
					}
				}
			}

			// This return leaves the whole function from inside run. The elvis -1 applies only
			// when there are no access keys or no record.
			return accessKey
		} ?: -1
	}

	/**
	 * Wraps a non-empty value in an HTML strike-through in grey. Empty text stays empty, so
	 * nothing visible is shown for a missing lookup value.
	 */
	private fun getControlValue(value: String): String {
		return if (value.isNotEmpty()) {
			"<strike><font color='#757575'>$value</font></strike>"
		} else {
			""
		}
	}

	/**
	 * When the label has a translation, that translation is translated once more. When the lookup
	 * returns the key unchanged, the fallback "Data Missing .." is used.
	 */
	internal fun getDataMissingString(): String {
		var label = labels.translate("Data Missing")
		if (label != "Data Missing") {
			label = labels.translate(label)
		} else {
			label = "Data Missing .."
		}
		return label
	}

    /**
     * Converts one stored field value into a ControlData for display. Text is kept as is, numbers
     * are rounded, choice values are resolved through strikeOutContentForSystemCustom and joined
     * with ", ", dates become date-time strings, toggles stay Boolean, times become Integer and
     * files become their count. A null control, or an unknown type, falls to the default branch,
     * which uses toString.
     */
    private suspend fun getEmailCopyControlValue(
        control: DapControl?,
        fieldValue: Any?
    ): Any? {
        var controlData: ControlData? = null
        var dataForCheckBox: String?
        var dataForCheckBoxList: String?
        var dataForCheckBoxListId: ArrayList<*>?
        val dataSourceExpression = control?.properties?.dataSource?.value ?: ""
        val dataSourceField = control?.properties?.dataSourceDisplayField?.value ?: ""
        val useCustomDataSource = control?.properties?.useCustomDataSource?.value ?: false
        // Each branch builds a new ControlData and sets valueDataType to match what it stored, so
        // the consumer can tell Boolean, Integer, DateTime and String apart.
        when (control?.controlType) {

            "TextBox", "TextArea" -> {
                dataForCheckBox = fieldValue as? String
                controlData = ControlData()
                controlData.data = dataForCheckBox
                controlData.valueDataType = "String"
            }
            "Numeric" -> {
                dataForCheckBox = roundOffValueByConfiguration(control, fieldValue)
                controlData = ControlData()
                controlData.data = dataForCheckBox
                controlData.valueDataType = "String"
            }
            "MultipleChoice", "Segmented", "MultiAutoComplete", "TreeView" -> {
                dataForCheckBoxListId = fieldValue as? ArrayList<*>
                dataForCheckBoxList = ""
                if (dataForCheckBoxListId != null) {
                    for (i in dataForCheckBoxListId.withIndex()) {
                        // Custom sources store string keys, so lookups run with isRepeater false
                        // and match by key. System sources store numeric ids, so lookups run with
                        // isRepeater true and match by row index.
                        if (useCustomDataSource) {
                            val data = dataForCheckBoxListId[i.index] as? String
                            // Strike out label content for custom source
                            data?.let {
                                val controlValueForCustom = strikeOutContentForSystemCustom(
                                    repository,
                                    0,
                                    dataSourceExpression,  //LookupTableName
                                    "IsActive",  // Filter column name
                                    dataSourceField,
                                    false,
                                    data
                                )

                                // Items after the first get a ", " prefix, so ["a","b"] gives "a,
                                // b".
                                dataForCheckBoxList += if (i.index != 0)
                                    ", $controlValueForCustom"
                                else
                                    controlValueForCustom
                            }

                        } else {
                            // Gson hands numbers back as LazilyParsedNumber, while ids set in code
                            // may be boxed Ints. Each element matches at most one of the two
                            // casts.
                            val numberValue = dataForCheckBoxListId[i.index] as? LazilyParsedNumber
                            numberValue?.let {
                                val controlValueForSystem = strikeOutContentForSystemCustom(
                                    repository,
                                    numberValue.toInt(),
                                    dataSourceExpression,  //LookupTableName
                                    "IsActive",  // Filter column name
                                    dataSourceField,
                                    true, // When ID
                                    ""
                                )
                                dataForCheckBoxList += if (i.index != 0) ", $controlValueForSystem" else controlValueForSystem
                            }
                            // Only reached for ids held as Int rather than as parsed JSON numbers.
                            val data = dataForCheckBoxListId[i.index] as? Int
                            //value strike out if value is ID
                            data?.let {
                                val controlValueForSystem = strikeOutContentForSystemCustom(
                                    repository,
                                    data,
                                    dataSourceExpression,  //LookupTableName
                                    "IsActive",  // Filter column name
                                    dataSourceField,
                                    true, // When ID
                                    ""
                                )
                                dataForCheckBoxList += if (i.index != 0) ", $controlValueForSystem" else controlValueForSystem
                            }
                        }
                    }
                }
                controlData = ControlData()
                controlData.data = dataForCheckBoxList
                controlData.valueDataType = "String"
            }
            "Date" -> {
                // DateStrings.parse accepts any type, and a value it cannot read leaves data null.
                val ctrlDateValue =
                    DateStrings.parse(fieldValue)

                controlData = ControlData()
                controlData.data = ctrlDateValue?.let { DateStrings.formatDateTime(it) }
                controlData.valueDataType = "DateTime"

                dataForCheckBoxList = DateLabelFormatter.format(
                    ctrlDateValue,
                    language,
                    labels.translate("Today"),
                    labels.translate("Yesterday")
                )
            }
            "Toggle" -> {

                val dataForCheckBoxValue = fieldValue as? Boolean
                controlData = ControlData()
                controlData.data = dataForCheckBoxValue
                controlData.valueDataType = "Boolean"
            }
            "Time" ->
                with(fieldValue as? LazilyParsedNumber) {
                    // A value that is not a number leaves an empty ControlData with no data type
                    // set.
                    controlData = ControlData()
                    if (this != null) {
                        controlData.data = this.toInt()
                        controlData.valueDataType = "Integer"
                    }
                }
            "FileUpload" -> {
                // Files are summarised by count as a string, so three attachments give "3".
                val dataSource2 = fieldValue as? ArrayList<*>
                controlData = ControlData()
                if (dataSource2 != null) {
                    controlData.data = dataSource2.size.toString()
                    controlData.valueDataType = "String"
                }
            }
            "SingleAutoComplete", "DropDownList" -> if (useCustomDataSource) {
                val fieldValue = fieldValue as? String
                var controlValueForCustom: String? = null
                if (fieldValue != null) {
                    controlValueForCustom = strikeOutContentForSystemCustom(
                        repository,
                        0,
                        dataSourceExpression,  //LookupTableName
                        "IsActive",  // Filter column name
                        dataSourceField,
                        false,
                        fieldValue
                    )
                }
                controlData = ControlData()
                controlData.data = controlValueForCustom
                controlData.valueDataType = "String"
            } else {
                // A value that is neither a parsed number nor an Int leaves data null while the
                // type stays "String".
                var data = fieldValue as? LazilyParsedNumber
                var controlValueForSystem: String? = null
                if (data != null) {
                    controlValueForSystem = strikeOutContentForSystemCustom(
                        repository,
                        data.toInt(),
                        dataSourceExpression,  //LookupTableName
                        "IsActive",  // Filter column name
                        dataSourceField,
                        true, // When ID
                        ""
                    )
                }
                val dataId = fieldValue as? Int
                if (dataId != null) {
                    controlValueForSystem = strikeOutContentForSystemCustom(
                        repository,
                        dataId,
                        dataSourceExpression,  //LookupTableName
                        "IsActive",  // Filter column name
                        dataSourceField,
                        true, // When ID
                        ""
                    )
                }
                controlData = ControlData()
                controlData.data = controlValueForSystem
                controlData.valueDataType = "String"
            }
            else -> {
                // Any other control type shows its value's toString; null stays null.
                dataForCheckBoxList = null
                fieldValue?.also {
                    dataForCheckBoxList = fieldValue?.toString()
                }
                controlData = ControlData()
                controlData.data = dataForCheckBoxList
                controlData.valueDataType = "String"
            }
        }

        return controlData
    }

    /**
     * Parses using the app locale's medium date style. Other text throws ParseException, which
     * setAutoPopulateValue's catch absorbs.
     */
    @Throws(ParseException::class)
    private fun getDateValue(ct: String): Date {
        return DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            AppSettings.getInstance().locale
        ).parse(ct)
    }

    /**
     * Reads the first value as "start_end". For example, "A_B" gives json_extract >= 'A' and <=
     * 'B', or a null column. The first value must contain an underscore; otherwise the split index
     * is out of range.
     */
    private fun getQueryStringForCustomDates(
        fieldName: String,
        dataList: List<Any>
    ): String {
        val strikeContentQuery =
            " and ((json_extract(data, '$.$fieldName') >= '${
                dataList[0].toString().split("_")[0]
            }' " +
                    " and " +
                    "json_extract(data, '$.$fieldName') <= '${
                        dataList[0].toString().split("_")[1]
                    }')" +
                    " OR (json_extract(data, '$.$fieldName') IS NULL))"
        return strikeContentQuery
    }

    /**
     * Resolves the preset code through DateRange and formats both ends with the UTC date-time
     * format. Unlike the other builders, this range excludes rows whose column is null.
     */
    private fun getQueryStringForDateFilters(
        fieldName: String, dateStr: String
    ): String {
        // DateRange fills startDate and endDate from the code when setRange is called; the dates
        // are read only after that.
        val dateRange = DateRange()
        dateRange.setRange(dateStr)

        val dateFormat = BaseEntity.getDateFormatWithTimeWithUTC()
        val startDate = dateFormat.format(dateRange.startDate)
        val endDate = dateFormat.format(dateRange.endDate)

        val strikeContentQuery =
            " and ((json_extract(data, '$.$fieldName') >= '$startDate' " +
                    " and " +
                    "json_extract(data, '$.$fieldName') <= '$endDate'))"
        return strikeContentQuery
    }

    /**
     * Only the first value is used, and an empty list gives "". For example, ("Age", [18], ">")
     * gives " and (json_extract(data, '$.Age') > 18 OR (json_extract(data, '$.Age') IS NULL))".
     * Before and After quote the value, Eq needs the column to be present, and all others also
     * accept nulls.
     */
    private fun getQueryStringForDecimalInteger(
        jsonKey: String,
        dataList: List<Any>, operator: String, filterOption: String = ""
    ): String {
        var strikeContentQuery = ""
        // Without any values no condition is added, so the filter does not narrow the lookup.
        if (dataList.size > 0) {
            when (filterOption) {
                "Before", "After" -> {
                    strikeContentQuery =
                        " and (json_extract(data, '$.$jsonKey') $operator ('${dataList[0]}') OR (json_extract(data, '$.$jsonKey') IS NULL))"
                }
                "Eq" -> {
                    strikeContentQuery =
                        " and (json_extract(data, '$.$jsonKey') $operator ${dataList[0]} AND (json_extract(data, '$.$jsonKey') IS NOT NULL))"
                }
                else -> {
                    strikeContentQuery =
                        " and (json_extract(data, '$.$jsonKey') $operator ${dataList[0]} OR (json_extract(data, '$.$jsonKey') IS NULL))"
                }
            }
        }
        return strikeContentQuery

    }


    /**
     * Reads the content for formUid fresh from the DAO rather than from the loaded record, and
     * stops at the first control whose type is MultipleActionItem, compared case-insensitively.
     * Missing content gives false.
     */
    private suspend fun hasActionItem(): Boolean {
        val content: DapFormContent? = this.dapFormContentDao.getFormContent(this.formUid)
        var hasActionControl = false
        val sections = content?.sections
        if (sections != null) {
            sectionLoop@ for (section in sections) {
                for (dapControl in section.controls) {
                    // The labelled break leaves both loops, so later sections are not scanned once
                    // a match is found.
                    if ("MultipleActionItem".equals(dapControl.controlType, true)) {
                        hasActionControl = true
                        break@sectionLoop
                    }
                }
            }
        }
        return hasActionControl
    }

    /**
     * After a Date, Time, TextBox or Numeric value changes, every control whose default value text
     * mentions this control's uid is recomputed as a formula in its section. Set actions run
     * afterwards for every control type, including the types this filter skips.
     */
    private fun performFormulasAndActions(control: DapControl, repeaterIndex: Int?) {
        if (control.controlType == "Date" || control.controlType == "Time" ||
            control.controlType == "TextBox" || control.controlType == "Numeric" ) {
                this.formDataWithContent?.content?.sections?.forEach { eachSection ->
                    eachSection.controls.forEach {
                        // Formulas refer to controls by uid inside the default value text, so a
                        // text containment test finds the dependent controls.
                        if (it.properties.defaultValue.value.toString()
                                .contains(control.uid)
                        )
                            this.formDataWithContent?.setupValueBasedonFormula(
                                it.properties.defaultValue.value.toString(),
                                it,
                                eachSection,
                                repeaterIndex
                            )
//                Also need to handle this case: {1289-5-1} - {1289-9-1}, except for the subform case
                    }
                }
        }
        // Runs whether or not any formula matched, so set actions always see the new value.
        performSetActions(repeaterIndex)
    }

    /**
     * Saved records pass true as checkActions' second argument. A record must be loaded, because
     * savedRecord is asserted non-null.
     */
    private fun performSetActions(itemIndex: Int?) {
        if (this.formDataWithContent?.savedRecord!!) {
            this.formDataWithContent?.checkActions(itemIndex, true)
        } else {
            this.formDataWithContent?.checkActions(itemIndex)
        }
    }

    /**
     * Starts, on a standalone IO scope, the removal of recordUid (the current dataUid) from the
     * record, runs the set-action script when any set-action record points at it, deletes it, and
     * calls the four-argument removeRepeaterRecord. For predefined removals it then repopulates
     * the current record data. With close true the uid is posted to _closeState. The Job is
     * returned so save can join it; the try only covers starting the launch.
     */
    private fun removeRepeaterRecord(
        formDataWithContent: FormDataWithContent,
        predefined: Boolean,
        close: Boolean
    ): Job? {
        return try {
            CoroutineScope(Dispatchers.IO).launch {
                formDataWithContent.removeRecordWithUid(recordUid, predefined)
                val uid = formDataWithContent.record.record!!.reqLogUid
                // Predefined removals look for top-level set actions of the parent (no parent
                // record). Other removals look for set actions whose parent record is this one.
                val areSetActionsConfigured = if (predefined) {
                    formDataWithContent
                        .setActionRecords
                        .any { (it.parentUid == uid && it.parentRecordUid == null) }
                } else {
                    formDataWithContent
                        .setActionRecords
                        .any { (it.parentRecordUid == uid) }
                }
                // The script runs before deleteRecord, while the record is still present.
                if (areSetActionsConfigured)
                    this@FormDataViewModel.scriptHandler.executeSetActionScript(formDataWithContent)
                formDataWithContent.deleteRecord(recordUid, predefined)
                // Four arguments, so this resolves to a different removeRepeaterRecord rather than
                // calling itself; close and predefined are passed in that order.
                removeRepeaterRecord(formDataWithContent, close, predefined, this@FormDataViewModel)
                if (predefined)
                    formDataWithContent.populateCurrentRecordData()

                // postValue is used because this runs on IO.
                if (close) _closeState.postValue(recordUid)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only Decimal values whose text contains a dot go through DateLabelFormatter.roundOff. So 12
     * stays "12" and "12.345" is rounded. An empty string is returned unchanged and null stays
     * null.
     */
    private fun roundOffValueByConfiguration(currentControl: DapControl?, cellValue: Any?): String? {
        return if (currentControl?.dataType == "Decimal" && cellValue != null && cellValue != "" && cellValue.toString().contains(".")) {
            DateLabelFormatter.roundOff(cellValue.toString())
        } else {
            cellValue?.toString()
        }
    }


    /**
     * Fills control with a value read from a source record. With isKeyField set, the trigger value
     * is a string key (for a TreeView, its first list item) looked up by
     * getAutoPopulateValueByKey; otherwise it is a numeric id looked up by
     * getAutoPopulateValueById. Here formUid carries the data source and controlUid the column to
     * read. The text found is converted according to the target's dataType and written to the
     * record or the repeater row, then formulas and set actions run. Any throwable is logged and
     * dropped.
     */
    private suspend fun setAutoPopulateValue(
        control: DapControl,
        controlUid: String,
        formUid: String,
        isKeyField: Boolean,
        value: DapControlValue,
        repeaterIndex: Int?,
        fromControlValue: Boolean
    ) {
        // One catch covers cast, parse and repository failures, so the caller never sees an
        // exception and the target may be left half-updated.
        try {
            // Reset value for input fields whatever happens next:
            if (control.dataType == "String")
                // String targets are blanked first, so a lookup that finds nothing leaves them
                // empty even when fromControlValue is false.
                formDataWithContent?.setDapControlValue(
                    control.uid,
                    DapControlValue(control.uid, "", control.dataType)
                )

            var populatedValue: String?

            val parentSection: DapSection? = formDataWithContent?.getParentSection(control.uid)
            val inRepeater = parentSection?.dataType == "Repeater"

            // isKeyField receives useCustomDataSource: custom sources are matched by key text,
            // system sources by numeric id.
            if (isKeyField) {
                // The cast throws when the trigger uid is not a DapControl, and the catch below
                // absorbs that.
                val v = formDataWithContent?.getControl(value.controlUid) as DapControl

                val strOfKey =
                    if (v.controlType == "TreeView" && value.value is ArrayList<*>) {
                        (value.value as ArrayList<*>)[0].toString()
                    } else {
                        value.value as? String
                    }

                // A trigger value that is not a string gives null here and falls through to the
                // fallback at the end.
                populatedValue = strOfKey?.let {
                    repository.getAutoPopulateValueByKey(it, formUid, controlUid)
                }

                // The branches below differ only in how the text is converted and whether the
                // target sits in a repeater row.
                if (!populatedValue.isNullOrEmpty()) {
                    when (control.dataType) {
                        "Integer", "Time" -> {
                            // The result is discarded. The call throws NumberFormatException for
                            // text that is not an integer, so such text never reaches the record.
                            populatedValue.toInt()
                            // The checked text is stored as a lazily parsed number, matching how
                            // Gson hands back JSON numbers.
                            val parsedValue = LazilyParsedNumber(populatedValue)
                            if (parentSection != null && inRepeater) {
                                val repeaterArr =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterArr?.value)

                                formDataWithContent?.setDapControlValueInRepeater(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType),
                                    anyRepeaterData!!,
                                    repeaterIndex,
                                    parentSection.uid
                                )

                                performFormulasAndActions(control, repeaterIndex)
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "Decimal" -> {
                            // Same check for Decimal: text that is not a number throws before
                            // anything is written.
                            populatedValue.toDouble()
                            // Decimals found by key are rounded to roundOffDigits before being
                            // stored.
                            val parsedValue = LazilyParsedNumber(checkRoundOffValue(populatedValue, control))

                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "String", "Guid" -> {
                            if (parentSection != null && inRepeater) {
                                val dataValue = when {
                                    // Multi-value controls need a list. A non-empty result becomes
                                    // a one-item list; otherwise an empty ArrayList is stored.
                                    control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice" -> if (populatedValue.isNotEmpty()) listOf(
                                        populatedValue
                                    ) else ArrayList<String>()
                                    else -> populatedValue
                                }

                                val repeaterData =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterData?.value)

                                formDataWithContent?.setDapControlValueInRepeater(
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid,
                                        dataValue,
                                        control.dataType
                                    ),
                                    repeaterValue = anyRepeaterData!!,
                                    repeaterIndex = repeaterIndex,
                                    parentSectionUid = parentSection.uid
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                val dataValue = when {
                                    control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice" -> if (populatedValue.isNotEmpty()) listOf(
                                        populatedValue
                                    ) else ArrayList<String>()
                                    else -> populatedValue
                                }

                                val dapControlValue =
                                    DapControlValue(control.uid, dataValue, control.dataType)
                                formDataWithContent?.setDapControlValue(control.uid, dapControlValue)

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "DateTime" -> {
                            // The text must match the app locale's medium date format; otherwise
                            // ParseException ends the method in the catch.
                            val parsedValue = getDateValue(populatedValue)
                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        else -> {
                        }
                    }
                    // A value was found and written, so the fallback below does not run.
                    return
                }
            } else {
                // Same lookup driven by a numeric id; the cast of the trigger control throws when
                // it is not a DapControl.
                val v = formDataWithContent?.getControl(value.controlUid) as DapControl

                val idOfKey =
                    if (v.controlType == "TreeView" && value.value is ArrayList<*>) {
                        (value.value as ArrayList<*>)[0].toString().toInt()
                    } else {
                        // A value that is not a LazilyParsedNumber gives null, which skips the
                        // repository lookup.
                        value.value as? LazilyParsedNumber
                    }

                // The id, whether parsed from a TreeView's text or held as a number, is passed to
                // the repository as an Int.
                populatedValue = idOfKey?.let {
                    repository.getAutoPopulateValueById(it.toInt(), formUid, controlUid)
                }

                if (!populatedValue.isNullOrEmpty()) {
                    when (control.dataType) {
                        "Integer", "Time" -> {
                            val parsedValue = LazilyParsedNumber(populatedValue)
                            // Integer and Time results are cut to whole numbers, so "7.9" is
                            // stored as 7.
                            val finalParsedValue = LazilyParsedNumber(parsedValue.toInt().toString())

                            if (parentSection != null && inRepeater) {
                                val repeaterData =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterData?.value)

                                // On this path, multi-value controls also wrap Integer results in
                                // a one-item list.
                                formDataWithContent?.setDapControlValueInRepeater(
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") listOf(
                                            finalParsedValue
                                        ) else finalParsedValue,
                                        control.dataType
                                    ),
                                    repeaterValue = anyRepeaterData!!,
                                    repeaterIndex = repeaterIndex,
                                    parentSectionUid = parentSection.uid
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") listOf(
                                            finalParsedValue
                                        ) else finalParsedValue,
                                        control.dataType
                                    )
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "Decimal" -> {
                            populatedValue.toDouble()
                            // Unlike the key path, decimals found by id are stored without
                            // rounding.
                            val parsedValue = LazilyParsedNumber(populatedValue)

                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "String", "Guid" -> {
                            if (parentSection != null && inRepeater) {
                                val repeaterData =
                                    formDataWithContent?.getDapControlValue(parentSection.uid)
                                val anyRepeaterData =
                                    formDataWithContent?.anyAsRepeaterValue(repeaterData?.value)

                                formDataWithContent?.setDapControlValueInRepeater(
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") if (populatedValue.isNotEmpty()) listOf(
                                            populatedValue
                                        ) else ArrayList<String>() else populatedValue,
                                        control.dataType
                                    ),
                                    repeaterValue = anyRepeaterData!!,
                                    repeaterIndex = repeaterIndex,
                                    parentSectionUid = parentSection.uid
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(
                                        control.uid,
                                        if (control.controlType == "MultiAutoComplete" || control.controlType == "Segmented" || control.controlType == "MultipleChoice") if (populatedValue.isNotEmpty()) listOf(
                                            populatedValue
                                        ) else ArrayList<String>() else populatedValue,
                                        control.dataType
                                    )
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        "DateTime" -> {
                            val parsedValue = getDateValue(populatedValue)
                            if (parentSection != null && inRepeater) {
                                setValuesInRepeaterAutoPopulateFields(
                                    section = parentSection,
                                    controlUid = control.uid,
                                    dapControlValue = DapControlValue(
                                        control.uid, parsedValue, control.dataType
                                    ),
                                    repeaterIndex = repeaterIndex
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            } else {
                                formDataWithContent?.setDapControlValue(
                                    control.uid,
                                    DapControlValue(control.uid, parsedValue, control.dataType)
                                )

                                performFormulasAndActions(
                                    control = control,
                                    repeaterIndex = repeaterIndex
                                )
                            }
                        }
                        else -> {
                        }
                    }
                    // A value was found and written by id, so the fallback is skipped.
                    return
                }
            }

            // No populated value: pass the null or empty result on when requested
            if (parentSection != null && inRepeater && fromControlValue) {
                // Reached when the lookup returned null or empty. With fromControlValue
                // (checkAutoPopulate's overwrite flag), that null or empty result is written,
                // clearing the target; without it the target keeps its value.
                setValuesInRepeaterAutoPopulateFields(
                    section = parentSection,
                    controlUid = control.uid,
                    dapControlValue = DapControlValue(control.uid, populatedValue, control.dataType),
                    repeaterIndex = repeaterIndex
                )

                performFormulasAndActions(
                    control = control,
                    repeaterIndex = repeaterIndex
                )
            } else if (fromControlValue) {
                formDataWithContent?.setDapControlValue(
                    control.uid,
                    DapControlValue(control.uid, populatedValue, control.dataType)
                )

                performFormulasAndActions(
                    control = control,
                    repeaterIndex = repeaterIndex
                )
            }
        } catch (e: Throwable) {
            // Logged at debug level only; parse, cast and lookup failures all end here.
            Timber.d(e, "setAutoPopulateValue throws")
        }
    }

    /**
     * For saves started from a related-data control, points the record at the form uid stored
     * under the LinkedFormUID preference, copies the current record's uid, and marks the record
     * unsaved so createBatch sends an ADD. A missing preference or missing data leaves everything
     * unchanged.
     */
    private fun setDataCreationToOtherLinkedForm(isLinkedForm: Boolean, formDataForMobile: DapFormData?, formDataWithContent: FormDataWithContent) {
        if(isLinkedForm){
            // Both conditions return before anything changes, so the record keeps its own form
            // uid.
            if(AppPreferences.getInstance().getString("LinkedFormUID").isNullOrEmpty() || formDataForMobile == null) return
            formDataForMobile.formUid = AppPreferences.getInstance().getString("LinkedFormUID").toString()
            formDataForMobile.uid = this.formDataWithContent?.data?.uid.toString()
            // The reset applies to the object passed in, which save later sets back to true after
            // queuing the outbox rows.
            formDataWithContent.savedRecord = false
        }
    }

    /**
     * Writes one value into row repeaterIndex of the section. It reads the section's list value,
     * converts it, and passes it on with the row index. The non-null assertion throws when the
     * section has no repeater value.
     */
    private fun setValuesInRepeaterAutoPopulateFields(section: DapSection, controlUid: String,
                                                      dapControlValue: DapControlValue, repeaterIndex: Int?) {
        val dapControlValueObject = formDataWithContent?.getDapControlValue(section.uid)
        val repeaterValue = formDataWithContent?.anyAsRepeaterValue(dapControlValueObject?.value)
        formDataWithContent?.setDapControlValueInRepeater(controlUid, dapControlValue, repeaterValue!!, repeaterIndex, section.uid)
    }

    // A struck-out value is returned as stored; any other value goes through getControlValue.
    private suspend fun strikeOutContentForSystemCustom(
        dapRepository: DapRepository, rowIndex: Int, parentUid: String, uid: String,
        parentControlUid: String, isRepeater: Boolean, controlUid: String
    ): String {
        var recordValue: String
        // isRepeater selects lookup by row index (rowIndex) or by key (controlUid). parentUid is
        // the lookup table; uid is the active-flag column used by the strike-out check;
        // parentControlUid is the display column read for the text. A missing value becomes "",
        // which getControlValue also returns as "".
        val value = if(isRepeater) {
            if (dapRepository.isStrikeOutForPosition(rowIndex, parentUid, uid)) {
                recordValue = dapRepository.getValueForPosition(rowIndex, parentUid, parentControlUid) ?: ""
                recordValue
            }
            else {
                recordValue = dapRepository.getValueForPosition(rowIndex, parentUid, parentControlUid) ?: ""
                getControlValue(recordValue)
            }
        }
        else{
            // The key lookup uses the same table, flag column and display column as the row lookup
            // above.
            if (dapRepository.isStrikeOutForUid(controlUid, parentUid, uid)) {
                recordValue = dapRepository.getValueForUid(controlUid, parentUid, parentControlUid) ?: ""
                recordValue
            }
            else {
                recordValue = dapRepository.getValueForUid(controlUid, parentUid, parentControlUid) ?: ""
                getControlValue(recordValue)
            }
        }

        return value
    }

    /**
     * Checks one control across all rows of a repeater on a Default-dispatcher scope. An empty
     * value, or an empty marker for the type ("-1" for Time, "[]" for list types), sets
     * validFieldFlag to false. A filled value records its row in hashMap. The final result is then
     * taken from hashMap: true when no entry is false.
     */
    private fun validateControlFieldForRepeater(control: DapControl, sectionUid: String): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async{
            val dapControlValueObject = formDataWithContent?.getDapControlValue(sectionUid)
            val repeaterValue = formDataWithContent?.anyAsRepeaterValue(dapControlValueObject?.value)
            // A repeater with no value, or no rows, skips the loop and the result comes from
            // hashMap alone.
            repeaterValue?.forEach { repeaterRecord ->
                repeaterRecord.values?.forEach {
                    if (it.controlUid == control.uid) {
                        // Values are compared as text, so null becomes "null" and an empty list
                        // becomes "[]".
                        val value = it.value.toString()
                        if (value.isNullOrBlank() || value == "null" ||
                            (control.controlType == "Time" && value == "-1") ||
                            (control.controlType == "MultiAutoComplete" && value == "[]") ||
                            (control.controlType == "MultipleChoice" && value == "[]") ||
                            (control.controlType == "Segmented" && value == "[]") ||
                            (control.controlType == "RelatedDocuments" && value == "[]") ||
                            (control.controlType == "MultipleActionItem" && value == "[]")||
                            (control.controlType == "FileUpload" && value == "[]")) {
                            validFieldFlag = false
                        }
                        else {
                            hashMap[repeaterRecord.uid.toString()] = true
                        }
                    }
                }
            }
            // The flag is overwritten here, so the per-row false set above does not reach the
            // result directly.
            val map = hashMap.filter { !it.value }
            validFieldFlag = map.isEmpty()
            return@async validFieldFlag
        }
    }

    /**
     * Same empty test for a control outside repeaters, read by its uid from the record. An
     * exception leaves validFieldFlag at whatever it held before.
     */
    internal fun validateControlFieldForSection(control: DapControl): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async{
            try {
                val dapControlValueObject = formDataWithContent?.getDapControlValue(control.uid)
                // A missing control value becomes the text "null", which counts as empty.
                val value = dapControlValueObject?.value.toString()
                if (value.isNullOrBlank() || value == "null" ||
                    (control.controlType == "Time" && value == "-1") ||
                    (control.controlType == "MultiAutoComplete" && value == "[]") ||
                    (control.controlType == "MultipleChoice" && value == "[]") ||
                    (control.controlType.equals("Segmented") && value.equals("[]")) ||
                    (control.controlType == "RelatedDocuments" && value == "[]") ||
                    (control.controlType == "MultipleActionItem" && value == "[]")||
                    (control.controlType == "FileUpload" && value == "[]")) {
                    validFieldFlag = false
                }
                else {
                    validFieldFlag = true
                }
            }
            catch (e:Exception){
                e.printStackTrace()
            }

            return@async  validFieldFlag
        }
    }

    /**
     * On IO, asks the record for a new file entry in the section with the given extension, copies
     * the picked file into it, registers it to be added on save under its uid plus type, and posts
     * the cells. When the record returns null, only the post happens.
     */
    fun addFilesToSection(sectionUid: String, filePath: String, extension: String) {
        viewModelScope.launch(Dispatchers.IO) {
            formDataWithContent?.addFileFromGalleryOrCameraToSection(sectionUid, extension)
                ?.let { dapFileInfo ->
                    fileRepository.copyFile(dapFileInfo, filePath)
                    formDataWithContent?.addFilenameForAddWhenDocumentSaved(
                        dapFileInfo.uid + dapFileInfo.type,
                        dapFileInfo
                    )
                }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /**
     * Camera variant for a repeater row. The extension is always ".jpg" and the file is copied
     * before being registered for adding.
     */
    fun addImageFromCameraToRepeaterRecord(repeaterUid: String, position: Int, filePath: String) {
        viewModelScope.launch(Dispatchers.IO) {
            formDataWithContent?.addImageFromGalleryOrCameraToRepeaterRecord(repeaterUid, position, ".jpg")
                ?.let { dapFileInfo ->
                    fileRepository.copyFile(dapFileInfo, filePath)
                    formDataWithContent?.addFilenameForAddWhenDocumentSaved(
                        dapFileInfo.uid + dapFileInfo.type,
                        dapFileInfo
                    )
                }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /**
     * Gallery image into a section, on Main. It stores through saveFile rather than copyFile,
     * leaves the extension to the record, and sets the LiveData directly.
     */
    fun addImageFromGalleryToSection(sectionUid: String, filePath : String){

        viewModelScope.launch(Dispatchers.Main) {
            val file = formDataWithContent?.addImageFromGalleryOrCameraToSection(sectionUid)

            //Save the file
            file?.let {
                // The file is saved before it is registered, so the uid-plus-type key names a file
                // that exists.
                fileRepository.saveFile(file, filePath)

                formDataWithContent?.addFilenameForAddWhenDocumentSaved(it.uid + file.type, it)
            }

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()

        }
    }

    /**
     * Same flow as the gallery variant: a new section entry, saveFile, registration for adding on
     * save, then the cells are refreshed.
     */
    fun addImageFromCameraToSection(sectionUid: String, filePath : String){

        viewModelScope.launch(Dispatchers.Main) {

            val file = formDataWithContent?.addImageFromGalleryOrCameraToSection(sectionUid)

            //Save the file
            file?.let {
                fileRepository.saveFile(file, filePath)

                formDataWithContent?.addFilenameForAddWhenDocumentSaved(it.uid + file.type, it)
            }

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()

        }

    }

    /**
     * Gallery image into a repeater row at position, with the caller's extension, saved through
     * saveFile on Main.
     */
    fun addImageFromGalleryToRepeaterRecord(
        repeaterUid: String,
        position : Int,
        filePath : String,
        extension : String
    ) {

        viewModelScope.launch(Dispatchers.Main) {

            val file = formDataWithContent?.addImageFromGalleryOrCameraToRepeaterRecord(repeaterUid, position, extension)

            //Save the file
            file?.let {
                fileRepository.saveFile(file, filePath)

                formDataWithContent?.addFilenameForAddWhenDocumentSaved(it.uid + file.type, it)
            }

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()

        }

    }

    /**
     * Appends a row, auto-populates the new last row, then publishes with updateView = true.
     */
    fun addRecordToRepeater(repeaterUid : String){

        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.addRecordToRepeater(controlUid = repeaterUid)
            // Needs the row appended first, because it treats the last row as the new one.
            checkIfRepeaterHasaDefaultValueAndCheckAutoPopulate(repeaterUid)

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray(updateView = true)
        }
    }

    /**
     * Adds the chosen related documents to their control and refreshes the cells on Main.
     */
    fun addRelatedDocumentsToControl(holder: Parameter.RelatedDataResponseHolder) {

        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.addRelatedDocumentsToControl(holder)

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    /**
     * Links a record of another form into a related-documents control, optionally in a repeater
     * row, and refreshes the cells.
     */
    fun addRelatedDocumentsToControlthroughAnotherForm(
        controlUid : String,
        formUid : String,
        RecordUid : String,
        repeaterUID : String?,
        repeaterRecord : Int?

    ) {
        viewModelScope.launch(Dispatchers.Main) {

            formDataWithContent?.addRelatedDocumentsToControlAnotherForm(controlUid, formUid, RecordUid, repeaterUID, repeaterRecord)

            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    /**
     * On GlobalScope, which is not cancelled with the ViewModel, rewrites the IncidentTypes
     * control of record recordUid with typeList minus repeats, then saves the record. For example,
     * [2, 2, 7] is stored as [2, 7]. A missing record does nothing.
     */
    fun addNewData(recordUid : String, getIMSInvestigation: FieldMappings, typeList: List<Int>) {
        GlobalScope.async {
            val formData = dapFormDataDao.getDapFormData(recordUid)
            if(formData !=null) {
                formData.values?.let { formDataValueList ->
                    formDataValueList.forEach {
                        // The mapping lookup and the list building repeat for every value of the
                        // record, but the result is the same each time.
                        val incidentTypeMapping =  FieldMappingRepository.getInstance().getFieldMapping(getIMSInvestigation.EntityId, "IncidentTypes")
                        var incidentTypes: List<Int> = arrayListOf()

                        // preventing duplicated value in Incident Type
                        typeList.forEach { ele->
                            if(incidentTypes.contains(ele)){
                                //skip
                            }else {
                                // A fresh list is built for each new element, so the order is
                                // first-seen order.
                                val curList: ArrayList<Int> = arrayListOf()
                                curList.addAll(incidentTypes)
                                curList.add(ele)
                                incidentTypes = curList
                            }
                        }

                        // Only the value whose control uid matches the mapped IncidentTypes field
                        // is replaced; other values are untouched.
                        if(it.controlUid == incidentTypeMapping?.FormFieldUID){
                            it.value = incidentTypes
                        }
                    }
                }
                // Saved even when no value matched, in which case the stored record is unchanged.
                dapFormDataDao.updateFormData(formData)
            }

        }
    }


    /** Add a new sound record into the repeater record and refresh the cell list. */
    fun addSoundRecordToRepeaterRecord(repeaterUid: String, position: Int) {
        // Runs on Default. The file info is saved and then registered under uid plus type, the
        // same key format as other attachments, so save queues it with them.
        viewModelScope.launch(Dispatchers.Default) {
            val newFileInfo = formDataWithContent?.addSoundRecordToRepeaterRecord(repeaterUid, position)
            if (newFileInfo != null) {

                // Save the file info and register it to be added when the document is saved.
                fileRepository.saveFileInfo(newFileInfo)
                // The key is the uid followed by the type, so a uid "u1" with type ".m4a" gives
                // "u1.m4a".
                formDataWithContent?.addFilenameForAddWhenDocumentSaved(fileName = "${newFileInfo.uid}${newFileInfo.type}", newFileInfo = newFileInfo)
            }

            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /** Add a new sound record into the section and refresh the cell list. */
    fun addSoundRecordToSection(sectionUid: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val newFileInfo = formDataWithContent?.addSoundRecordToSection(sectionUid)
            if (newFileInfo != null) {
                fileRepository.saveFileInfo(newFileInfo)
                formDataWithContent?.addFilenameForAddWhenDocumentSaved(fileName = "${newFileInfo.uid}${newFileInfo.type}", newFileInfo = newFileInfo)
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /** Update control value in Dashboard Action ITem Cases */
    fun changeActionItemsValues(actionItem: CalendarActionItemEntity) {
        // Adds the action item's EntityId to its control's list of action items and posts the
        // cells. Duplicates are found by comparing list elements with EntityId, and the value
        // added is its string form. Nothing is posted when the id is already present.
        val currentControl = formDataWithContent?.getControl(actionItem.ControlUID.toString())
        //Update value
        var currentControlValue = formDataWithContent?.getDapControlValue(actionItem.ControlUID.toString())
        val valuesList = formDataWithContent?.anyAsMultipleActionItemValueWithEmptyControls(currentControlValue?.value)
        // The non-null assertion below needs the control's value to convert to a list.
        if(valuesList?.filter {
                it == actionItem.EntityId
        }.isNullOrEmpty()){
            // The value is written only when the control is a DapControl; the list is changed in
            // place either way.
            valuesList!!.add(actionItem?.EntityId.toString())
            if(currentControl is DapControl){
                val section = formDataWithContent?.getParentSection(actionItem.ControlUID.toString())
                formDataWithContent?.setDapControlValue(actionItem.ControlUID.toString(), DapControlValue(controlUid = actionItem.ControlUID.toString(), value = valuesList, dataType = currentControl.dataType))
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /** Update DapControl value and update UI cell live data with the new dap control value */
    fun changeValueBasedOnControlUid(changedControlId: String, value: java.util.ArrayList<String>?, rowIndex: Int) {
        // Sets a control's value from a list of strings. If the first string parses as a number,
        // the whole list is stored as Ints (the flag is named isSoundRecording), so ["3","5"]
        // becomes [3, 5] while ["abc"] stays text. A null or empty list leaves the flag false.
        var isSoundRecording = false
        try{
            value?.get(0)?.toDouble()
            isSoundRecording = true
        }catch (e:Exception){

        }

        val valueIntContent = java.util.ArrayList<Int>()
        // Each element must be an integer string, because parseInt throws otherwise.
        if(isSoundRecording){
            value?.forEach {
                valueIntContent.add(Integer.parseInt(it))
            }
        }

        val currentControl = formDataWithContent?.getControl(changedControlId)

        if (currentControl is DapControl) {
            val section = formDataWithContent?.getParentSection(changedControlId)
            // Repeater children with rowIndex other than -1 are written into that row; anything
            // else goes to the record directly.
            if (section?.dataType == "Repeater" && rowIndex != -1) {

                // get current repeater from the repeater section.
                val repeater = formDataWithContent?.anyAsRepeaterValue(formDataWithContent?.getDapControlValue(section.uid)?.value)

                if(isSoundRecording){
                    formDataWithContent?.setDapControlValueInRepeater(changedControlId, DapControlValue(controlUid = changedControlId, value = valueIntContent, dataType = currentControl.dataType), repeater!!, rowIndex, parentSectionUid = section.uid)
                }else{
                    // Update record and repeater
                    formDataWithContent?.setDapControlValueInRepeater(changedControlId, DapControlValue(controlUid = changedControlId, value = value, dataType = currentControl.dataType), repeater!!, rowIndex, parentSectionUid = section.uid)
                }

            } else {
                if(isSoundRecording){
                    formDataWithContent?.setDapControlValue(changedControlId, DapControlValue(controlUid = changedControlId, value = valueIntContent, dataType = currentControl.dataType))
                }else {
                    formDataWithContent?.setDapControlValue(changedControlId, DapControlValue(controlUid = changedControlId, value = value, dataType = currentControl.dataType))
                }
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    fun checkIfValueInControlIsChanged(cell: DapCell.Control, tempValue: String): Boolean{
        if(cell.value.value.toString().equals(tempValue)){
            return true
        }else{
            return false
        }
    }

    /**
     * Posts true when at least one listed uid is a masked DapControl of form formUid. The counter
     * stops at 1. mask.value is asserted non-null for every DapControl visited.
     */
    fun checkMaskedControlIsAvaialbleOrNot(formUid: String, values: java.util.ArrayList<String>?): LiveData<Boolean> {
        val liveData: MutableLiveData<Boolean> = MutableLiveData()
        viewModelScope.launch(Dispatchers.IO) {
            val form = dapFormContentDao.getFormContent(formUid)
            var unmaskedCount = 0
            if (values != null) {
                // Stop at the first masked control.
                for (controlUid in values) {
                    val control = form?.getControl(controlUid)
                    if (control is DapControl) {
                        // The loop breaks on the first masked control, so the count is either 0 or
                        // 1.
                        if(control.properties.mask.value!!){
                            unmaskedCount++
                            break
                        }
                    }
                }
            }
            if(unmaskedCount > 0){
                liveData.postValue(true)
            }else{
                liveData.postValue(false)
            }
        }
        return liveData
    }

    /** Check if any form cell is tick marked to mask record  */
    open fun checkMaskingControlsAreAvaialbleOrNot(cellList: java.util.ArrayList<DapCell>): Boolean{
        // Only control cells count, and a null mask counts as unmasked.
        val maskedList = cellList.filter {
            if(it is DapCell.Control){
                if(it.control?.properties?.mask?.value == true){
                    return@filter true
                }
            }
            return@filter false
        }!!

        if(maskedList.size > 0){
            return true
        }else{
            return false
        }
    }

    /** Helper function to get the number of masked controls in form layout view */
    open fun checkMaskingControlsAreAvaialbleOrNotCount(cellList: java.util.ArrayList<DapCell>): Int{
        // Same filter, but returns how many control cells are masked.
        val maskedList = cellList.filter {
            if(it is DapCell.Control && it.control?.properties?.mask?.value == true){
                return@filter true
            }
            return@filter false
        }!!

        return maskedList.size
    }

    /**
     * True when the repeater's row count is at most the configured maximum, where 0 or unset means
     * no limit. For example, with a maximum of 3, three rows give true and four give false. A uid
     * that is not a section gives false.
     */
    fun checkMaxRepitionsForRepeater(repeaterUid: String): Boolean {
        val repeaterObj = formDataWithContent?.getControl(repeaterUid)
        if (repeaterObj is DapSection) {
            val currentRepeaterValue = formDataWithContent?.getDapControlValue(repeaterUid)?.value
            val currentRepeaters = formDataWithContent?.anyAsRepeaterValue(currentRepeaterValue)

            // Integer.MAX_VALUE stands in for no limit, so the comparison below always passes for
            // unlimited repeaters.
            val maxRepetition = if (repeaterObj.properties.maxNumOfRepetitions.value?.toInt() == 0 || repeaterObj.properties.maxNumOfRepetitions.value == null) {
                Integer.MAX_VALUE
            } else {
                repeaterObj.properties.maxNumOfRepetitions.value?.toInt()
            }

            if (maxRepetition != null) {
                // The row count is asserted non-null, so the repeater value must convert to a
                // list.
                if (currentRepeaters?.size!! <= maxRepetition && maxRepetition > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Clears one control's value to null with its own dataType; nothing happens without a uid or a
     * loaded record.
     */
    fun checkUpdateNullsToSystemIdforaDuplicateRecord(controlUid: String?, control: DapControl) {
        if(controlUid!= null && formDataWithContent!=null){
            formDataWithContent?.setDapControlValue(controlUid, DapControlValue(controlUid = controlUid, value = null, dataType = control.dataType))
        }
    }

    /**
     * Unsaved records, and no record, return true. Saved records use the data's canUpdateData,
     * asserted non-null along with data and its permissions.
     */
    open fun checkUpdatePermission(): Boolean{
        return if (formDataWithContent != null && formDataWithContent?.savedRecord!!) {
            formDataWithContent!!.data?.userPermissions?.canUpdateData!!
        } else {
            true
        }
    }

    /**
     * True when a field-mapping entity exists with that id; save uses it to grant full rights when
     * the user has none.
     */
    open fun checkifDAPModulePermission(recordItemId: Int): Boolean{
        return FieldMappingRepository.getInstance().findById(recordItemId.toLong()) != null
    }


    fun clearControls(list: java.util.ArrayList<DapControl>, cell: DapCell.Control) {
        formDataWithContent?.clearAllDependentControls(list, cell)
    }

    fun clearFromDataWithContent(){
        formDataWithContent = null
    }



    /**
     * Queues one outbox batch and one FormData entity for the record. The batch carries the user,
     * location, credentials and token. The entity carries the record as JSON, first filtered by
     * removeExcessValuesForOutbox against controlsValues and then serialised without the fields
     * DapOutboxExclusionStrategy skips. Afterwards the stored record for dataUid is cloned,
     * wrapped with its content, stripped of deleted repeater rows and written back.
     */
    suspend fun createBatch(content: FormDataWithContent, saveAsNew: Boolean, controlsValues: ArrayList<DapControlValue>?, isDapSave: Boolean, isSyncingNow: Boolean) {
        val batch = DapOutboxBatch()

        batch.uid = UUID.randomUUID().toString()
        // Missing user or location ids become 0.
        batch.userId = (userInfo.Id ?: 0L).toInt()
        batch.locationId = (locationInfo.Id ?: 0L).toInt()
        batch.batchStatus = BatchStatus.ReadyToUpload
        batch.uname = userInfo?.Username
        batch.upass = if (userInfo?.Password != null) {
            AppPreferences.getInstance().getDecrypted(userInfo?.Password, "LastPassword")
        } else {
            ""
        }
        batch.authToken = AppPreferences.getInstance().getString("auth_token")

        val entity = DapOutboxEntity()

        // controlsValues are save's values from before this save; null when no stored record
        // existed.
        val formDataWithFilteredValues = content.removeExcessValuesForOutbox(controlsValues)

        entity.uid = UUID.randomUUID().toString()
        entity.entityType = "FormData"
        // A record saved as new is sent as an ADD action
        if (saveAsNew) {
            content.savedRecord = false
        }
        // saveAsNew is save's isDuplicateCheck, so a duplicate is always sent as an ADD.
        entity.action = if (content.savedRecord) OutboxAction.UPDATE else OutboxAction.ADD
        entity.originalEntityId = content.data!!.uid
        entity.batchId = batch.uid
        entity.formId = content.data!!.formUid
        entity.locationId = (locationInfo.Id ?: 0L).toInt()
        // savedBySystem receives save's restrict flag through the isSyncingNow parameter.
        entity.savedBySystem = isSyncingNow
        // A fresh Gson is built from the injected one so the exclusion strategy applies only to
        // this serialisation.
        entity.entityJSON = gson.newBuilder().addSerializationExclusionStrategy(DapOutboxExclusionStrategy()).create().toJson(formDataWithFilteredValues)
        // The entity's own flag is set to false here; only the batch carries the caller's
        // isDapSave.
        entity.isDapSave = false

        batch.isDapSave = isDapSave
        batch.recordUid = content.data!!.uid
        Timber.d("JSON to outbox: ${entity.entityJSON}")

        // The batch is inserted first, then the entity that refers to batch.uid.
        dapOutboxDao.insertBatch(batch)
        dapOutboxDao.insertEntity(entity)

        // Reads the record as it was just saved by save and runs it through cloneFormData before
        // changing it.
        val clonedDapFormData = dapFormDataDao.getFormDataByUid(dataUid)?.let { dapFormData ->
            dapFormDataDao.cloneFormData(dapFormData)
        }

        val clonedFormDataWithContent = FormDataWithContent(dapFormContentDao.getFormContentByUid(formUid), clonedDapFormData, true)

        // The cast needs removeDeletedRepeaterRecords to return an ArrayList; otherwise the save
        // coroutine throws.
        clonedDapFormData?.values = clonedFormDataWithContent.removeDeletedRepeaterRecords(true) as ArrayList<DapControlValue>

        clonedDapFormData?.let { dapFormData ->
            dapFormDataDao.updateFormData(dapFormData)
        }
    }

    /**
     * Removes the file from its control and registers it for deletion on save under uid plus type,
     * passing isDuplicateData through. The cells are then set on Main.
     */
    fun deleteFile(fileCell: DapCell.FileControl, isDuplicateData: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.deleteFile(fileCell)
            fileCell.value.let { fileHolder ->
                formDataWithContent?.addFilenameForDeleteWhenDocumentSaved("${fileHolder.uid}${fileHolder.type}", fileHolder, isDuplicateData)
            }
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    /**
     * Merges changedFiles into modifiedFiles, so createBinaryOutboxEntities queues them on the
     * next save, then refreshes the cells.
     */
    fun editActionItem(
        controlUid: String,
        indexInRepeater: Int,
        data: ArrayList<DapControlValue>,
        changedFiles: Map<String, EditedFileHolder>,
        actionItemUid: String
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            // putAll replaces any entry with the same key, so the latest edit of a file wins.
            formDataWithContent?.modifiedFiles?.putAll(changedFiles)
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun deleteActionItem(aiCell: DapCell.ActionItemCard) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    /**
     * Removes one related-document card from its control and refreshes the cells on Main.
     */
    fun deleteRelatedDocument(rdCell: DapCell.RelatedDocumentCard) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.deleteRelatedDocument(rdCell)
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    fun deleteRecordInRepeater(repeaterUid: String, position: Int) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.deleteRecordInRepeater(repeaterUid, position)
            formDataWithContentLiveData.value = formDataWithContent?.asCellsArray()
        }
    }

    /**
     * Sets every control's enabled flag to the opposite of enable and saves the form content
     * itself, not the loaded record. Passing true disables all controls; a missing form does
     * nothing.
     */
    fun disableFormDataWithContent(formUid: String, enable: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            dapFormContentDao.getFormContentByUid(formUid)?.let { formContent ->
                formContent.sections?.forEach {
                    it.controls.forEach {
                        it.properties.enabled.value = !enable
                    }
                }
                dapFormContentDao.save(formContent)
            }
        }
    }



    /**
     * Looks up content by record uid and posts the cells of a content-only FormDataWithContent,
     * built with the flag set to true. Missing content posts an empty list.
     */
    fun getFormdataContentPermissionsOnly(value: String): LiveData<MutableList<DapCell>> {
        var liveData = MutableLiveData<MutableList<DapCell>>()
        viewModelScope.launch(Dispatchers.IO) {
            val formContent = dapFormContentDao.getByDataUid(value)
            if (formContent == null) {
                liveData.postValue(mutableListOf())
                return@launch
            }

            // No record data is attached, so the cells reflect the form layout and its permissions
            // only.
            val cells = FormDataWithContent(formContent).asCellsArray(true)
            liveData.postValue(cells)
        }
        return liveData
    }

    /**
     * Read from the ListViewModel on every access. When it is gone the getter logs an error and
     * returns "", which DAO reads then fail to match.
     */
    val dataUid: String get() {
        return listViewModel?.get()?.dataUid ?: run {
            Timber.e("Get dataUid failed to receive listModel")
            ""
        }
    }

    /**
     * Read on every access in the same way; "" when the list model is gone.
     */
    val formUid: String get() {
        return listViewModel?.get()?.formUid ?: run {
            Timber.e("Get formUid failed to receive listModel")
            ""
        }
    }

    /**
     * Posts the lookup metadata JSON string, null when none is stored, or "" when the DAO throws.
     * It runs on viewModelScope's default Main dispatcher.
     */
    open fun getFormMetaDataLookups(): LiveData<String?> {
        val liveData = MutableLiveData<String?>()
        var responseFod: String? = ""

        viewModelScope.launch {
            try {
                // responseFod starts as "", so the catch posts "" unless the read had already
                // returned.
                responseFod = dapLookUpMetadataDao.getLookupsMetaData()?.data
                liveData.postValue(responseFod)
            } catch (exception: Exception) {
                exception.printStackTrace()
                liveData.postValue(responseFod)
            }
        }

        return liveData
    }

    /**
     * Stores new notes on a related-document card on Default. The cells are not republished here.
     */
    fun editNotesInRelatedDocument(cell: DapCell.RelatedDocumentCard, notes: String?) {
        viewModelScope.launch(Dispatchers.Default) {
            formDataWithContent?.editNotesInRelatedDocument(
                cell,
                notes
            )
        }
    }

    /**
     * Uids already chosen in this header's control, so the picker can exclude them; empty when no
     * record is loaded.
     */
    fun getAlreadySelectedRelatedDocuments(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> {
        return formDataWithContent?.getAlreadySelectedRelatedDocuments(
            cell
        ) ?: arrayListOf()
    }

    /**
     * Saves annotation values for a file, given by its control, position and optional repeater
     * row, on Default, then posts the cells.
     */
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

            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /**
     * Delivers, on a new Main scope, the form uid of the record with that source uid, or "" when
     * there is none.
     */
    fun getFormUidBySourceUIDNew(sourceUID: String, getFormUid: (String) -> Unit) {
        var formUid = ""
        CoroutineScope(Dispatchers.IO).launch {
            dapFormDataDao.queryBySourceUid(sourceUID)
            formUid = dapFormDataDao.getBySourceUid(sourceUID)?.formUid ?: ""
            CoroutineScope(Dispatchers.Main).launch {
                getFormUid(formUid)
            }
        }
    }

    /**
     * Throws when no record is loaded, because of the non-null assertion.
     */
    fun getControls(): ArrayList<DapControl> {
        return formDataWithContent?.getAllDependentControls()!!
    }

    /**
     * Builds the filter SQL on the caller's thread, then queries custom lookups on IO and posts
     * the result. isFirstLoad is true for the query and is set to false only after it.
     */
    open fun getCustomLookups2(
        type: String,
        displayField: String,
        addDisplayField: String,
        holder: DapDependencyHolder?,
        list: ArrayList<Value>?,
        dependencyValue: Any?
    ): LiveData<ArrayList<DapControlValue>> {
        val lookupsLiveData = MutableLiveData<ArrayList<DapControlValue>>()
        var filterQuery = dataSourceFilterQueryConstruction(list)
        // Local to this call, so each call queries with true.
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

    /**
     * Sub-form view over a file's annotation; empty when no record is loaded or the delegate
     * returns null.
     */
    fun getDataWithContentForFileAnnotation(cell: DapCell.FileControl): FormDataWithContent {
        return formDataWithContent?.getDataWithContentForFileAnnotation(cell.value.annotation)
            ?: FormDataWithContent()
    }

    /**
     * Joins the control labels with commas, so two uids give something like "Name,Age". Every uid
     * must name a DapControl and the list must not be empty, otherwise the cast or the substring
     * throws.
     */
    fun getLablesFromUid(item: ArrayList<String>): String {
        var labels = ""
        for (uid in item) {
            val control = formDataWithContent?.getControl(uid) as DapControl
            labels = labels + control.properties.label.value + ","
        }
        // drops the trailing separator
        return labels.subSequence(0, labels.length - 1).toString()
    }

    /**
     * Produces lookup rows for a choice control, working on Main. Without dependencyInfo it
     * fetches by type and display field, sorted or not and with or without a sub-field, filtered
     * by the data-source SQL; for saved records it then adds selected ids that the filter left
     * out. With dependencyInfo it takes the parent control's value, from the record or the same
     * repeater row, and lists rows whose dataSourceField matches.
     */
    fun getLookups(
        type: String,
        displayField: String,
        addDisplayField: String,
        unsorted: Boolean,
        dependencyInfo: DapDependencyHolder?,
        dataSourceFilters: ArrayList<Value>?,
        controlUid: Any? = null,
    ): LiveData<List<DapLookupHolder>> {
        val liveData = MutableLiveData<List<DapLookupHolder>>()
        viewModelScope.launch(Dispatchers.Main) {
            // The filter fragment is shared by both paths, so data-source filters narrow dependent
            // lookups too.
            val dynamicSql = dataSourceFilterQueryConstruction(dataSourceFilters)

            // Four fetch variants: unsorted or sorted, each with or without the additional display
            // field.
            if (dependencyInfo == null) {
                val result: List<DapLookupHolder> = if (unsorted) {
                    if (addDisplayField.isEmpty())
                        dapFormLookupDao.fetchLookupsUnsorted(type, displayField, true, dynamicSql)
                    else
                        dapFormLookupDao.fetchLookupsUnsortedWithAdd(type, displayField, addDisplayField, true, dynamicSql)
                } else {
                    if (addDisplayField.isEmpty())
                        dapFormLookupDao.fetchLookups(type, displayField, true, dynamicSql)
                    else
                        dapFormLookupDao.fetchLookupsWithAdd(type, displayField, addDisplayField, true, dynamicSql)
                }

                // A single selected id. If the filtered list lacks it, for example because the row
                // is inactive, it is added with its inactive flag so the current value still
                // shows; this happens only for saved records.
                if (controlUid is Number) {
                    val dName = repository
                        .getLookupDisplayValue(controlUid.toInt(), type, displayField)
                    val dName2 = repository
                        .getLookupDisplayValue(controlUid.toInt(), type, addDisplayField)
                    val dLookupIsActive = repository
                        .getLookupIsActive(controlUid.toInt(), type, "IsActive")
                    val dLookupIsActive2 = if (dLookupIsActive) 1 else 0
                    val innerResult = ArrayList(result)
                    // savedRecord is asserted non-null, so a record must be loaded on this path.
                    if (dName != null && formDataWithContent?.savedRecord!!) {
                        if (innerResult.firstOrNull { i -> i.id == controlUid.toInt() } == null)
                            innerResult.add(
                                DapLookupHolder(
                                    id = controlUid.toInt(), displayValue = dName,
                                    displaySubValue = dName2, inactiveLookup = dLookupIsActive2
                                )
                            )
                    }
                    liveData.value = innerResult
                } else if (controlUid is ArrayList<*> && controlUid.isNotEmpty()) {
                    val innerResult = ArrayList(result)
                    try {
                        for (uid in controlUid) {
                            // The current-user marker is not a lookup id, so it is not resolved or
                            // added.
                            if (uid != "@@CurrentUser") {
                                val dName = repository
                                    .getLookupDisplayValue(
                                        uid.toString().toInt(),
                                        type,
                                        displayField
                                    )
                                val dName2 = repository
                                    .getLookupDisplayValue(
                                        uid.toString().toInt(),
                                        type,
                                        addDisplayField
                                    )
                                val dLookupIsActive = repository
                                    .getLookupIsActive(uid.toString().toInt(), type, "IsActive")
                                val dLookupIsActive2 = if (dLookupIsActive) 1 else 0
                                if (dName != null) {
                                    if (formDataWithContent?.savedRecord!!) {
                                        if (innerResult.firstOrNull { i -> i.id == uid.toString().toInt() } == null)
                                            innerResult.add(
                                                DapLookupHolder(
                                                    id = uid.toString().toInt(), displayValue = dName,
                                                    displaySubValue = dName2, inactiveLookup = dLookupIsActive2
                                                )
                                            )
                                    }
                                } else {
                                    // A missing display name publishes an empty list, which the
                                    // assignment that follows in the same pass replaces.
                                    liveData.value = emptyList()
                                }
                            }
                            liveData.value = innerResult
                        }
                    } catch (e: Exception) {
                        liveData.value = emptyList()
                    }
                } else {
                    liveData.value = result
                }
            } else {
                // Dependent lookups need a loaded record; without one nothing is published.
                val record = formDataWithContent ?: return@launch

                var listDataSource: List<DapLookupHolder> = emptyList()
                // A parent uid that is not a DapControl publishes an empty list.
                when (val control = record.getControl(dependencyInfo.parentControlUid)) {
                    //Parent Control
                    is DapControl -> {
                        val repeaterControl1 =
                            record.getParentSection(dependencyInfo.parentControlUid)
                        val repeaterControl2 =
                            record.getParentSection(dependencyInfo.childControlUid)

                        var dName: String? = ""
                        var dName2: String? = ""

                        if (controlUid is Number) {
                            dName = repository
                                .getLookupDisplayValue(
                                    controlUid.toString().toInt(),
                                    type,
                                    displayField
                                )
                            dName2 = repository
                                .getLookupDisplayValue(
                                    controlUid.toString().toInt(),
                                    type,
                                    addDisplayField
                                )
                        }

                        when {
                            // Missing sections, or a parent inside a repeater other than the
                            // child's, publish an empty list.
                            repeaterControl1 == null -> {
                                liveData.value = emptyList()
                            }
                            repeaterControl2 == null -> {
                                liveData.value = emptyList()
                            }
                            // A parent in a repeater is only followed when the child sits in the
                            // same repeater, so values come from one row.
                            repeaterControl1.dataType == "Repeater" && repeaterControl1.uid != repeaterControl2.uid -> {
                                liveData.value = emptyList()
                            }
                            else -> {

                                var parentControlValue: DapControlValue? = null
                                // The parent value comes from the record, or from row
                                // dependencyInfo.position of the repeater; a position past the end
                                // gives an empty row. repeaterUid is asserted non-null in the
                                // repeater case.
                                when (repeaterControl1.dataType == "Repeater") {
                                    true -> {
                                        // Reads the repeater's list value, then picks the parent's
                                        // value out of the chosen row.
                                        val controlValue = record.getDapControlValue(
                                            dependencyInfo.repeaterUid!!
                                        )
                                        Timber.d("Repeater Record : ${controlValue.value}}")
                                        val repeaterArrayList =
                                            record.anyAsRepeaterValue(controlValue.value)

                                        // A null position also gives an empty row, so the parent
                                        // value is then whatever the lookup returns for no values.
                                        val position = dependencyInfo.position
                                        val repeaterRecords = when (
                                            position != null && repeaterArrayList.size > position
                                        ) {
                                            true -> repeaterArrayList[position].values
                                            else -> arrayListOf()
                                        }
                                        parentControlValue =
                                            record.getDapControlValueFromRepeaterRecord(
                                                dependencyInfo.parentControlUid,
                                                repeaterRecords
                                            )
                                    }
                                    else -> {
                                        parentControlValue = record.getDapControlValue(
                                            dependencyInfo.parentControlUid
                                        )
                                    }
                                }
                                // The child's own current value, read the same way; used only by
                                // the string branch when no rows match.
                                var repeaterControlValue: DapControlValue? = null
                                when (repeaterControl1.dataType == "Repeater") {
                                    true -> {
                                        val controlValue = record.getDapControlValue(
                                            repeaterControl1.uid
                                        )
                                        val repeaterArrayList =
                                            record.anyAsRepeaterValue(controlValue.value)
                                        val position = dependencyInfo.position
                                        val repeaterRecords = when (
                                            position != null && repeaterArrayList.size >
                                                position
                                        ) {
                                            true -> repeaterArrayList[position].values
                                            else -> arrayListOf()
                                        }
                                        repeaterControlValue =
                                            record.getDapControlValueFromRepeaterRecord(
                                                dependencyInfo.childControlUid,
                                                repeaterRecords
                                            )
                                    }
                                    else -> {
                                        repeaterControlValue =
                                            record.getDapControlValue(dependencyInfo.childControlUid)
                                    }
                                }
                                // The branch depends on the parent value's runtime type: number,
                                // string, list, or anything else.
                                val selectedValue = parentControlValue?.value
                                when  {
                                    selectedValue is Number -> {
                                        // A missing data source name becomes "".
                                        val ds =
                                            control.properties.dataSource.value ?: ""
                                        // Numeric parent: its row's parentControlField value in
                                        // the parent data source becomes the key matched against
                                        // dataSourceField. No such row publishes an empty list.
                                        val findDataSourceValue = dapFormLookupDao.findDataSourceValue(
                                            selectedValue.toInt(),
                                            ds, dependencyInfo.parentControlField
                                        ) ?: run {
                                            liveData.value = emptyList()
                                            return@launch
                                        } as String


                                        listDataSource = when (addDisplayField.isEmpty()) {
                                            true -> dapFormLookupDao.findLookupsByDataSource(
                                                type,
                                                displayField,
                                                dependencyInfo.dataSourceField,
                                                findDataSourceValue, true, dynamicSql
                                            )
                                            false -> dapFormLookupDao.findLookupsByDataSourceWithAdd(
                                                type,
                                                displayField, addDisplayField,
                                                dependencyInfo.dataSourceField,
                                                findDataSourceValue, true, dynamicSql
                                            )
                                        }
                                        liveData.value = listDataSource
                                    }
                                    // String parent from a custom source, resolved by
                                    // repository.findLookupValue. When no dependent rows match but
                                    // the child has a value, that value alone is offered with the
                                    // names read above, which stay "" unless controlUid was a
                                    // number.
                                    selectedValue is String -> {
                                        val ds =
                                            control.properties.dataSource.value ?: ""
                                        val findDataSourceValue =
                                            repository.findLookupValue(
                                                selectedValue,
                                                ds, dependencyInfo.parentControlField
                                            ) ?: run {
                                                liveData.value = emptyList()
                                                return@launch
                                            } as String

                                        when (addDisplayField.isNotEmpty()) {
                                            true -> listDataSource =
                                                dapFormLookupDao.findLookupsByDataSourceWithAdd(
                                                    type, displayField, addDisplayField,
                                                    dependencyInfo.dataSourceField,
                                                    findDataSourceValue, true, dynamicSql
                                                )
                                            false -> listDataSource = dapFormLookupDao.findLookupsByDataSource(
                                                type, displayField,
                                                dependencyInfo.dataSourceField,
                                                findDataSourceValue, true, dynamicSql
                                            )
                                        }

                                        // The child's value is parsed as an Int here, so a
                                        // non-numeric value throws out of the coroutine.
                                        if (repeaterControlValue?.value != null && listDataSource.isEmpty()) {
                                            liveData.value = arrayListOf(
                                                DapLookupHolder(
                                                    id = repeaterControlValue.value.toString().toInt(),
                                                    displayValue = dName,
                                                    displaySubValue = dName2, inactiveLookup = 0
                                                )
                                            )
                                        } else
                                            liveData.value = listDataSource
                                    }
                                    selectedValue is ArrayList<*> -> {
                                        // A failure on any value stops the lookup without changing the result
                                        try {
                                            // Results for each parent id are appended in order, so
                                            // parents [1, 2] give the rows for 1 followed by the
                                            // rows for 2, with duplicates kept.
                                            val merged = ArrayList<DapLookupHolder>()
                                            selectedValue.forEach { parentValue ->
                                                val findDataSource: List<DapLookupHolder> = when (
                                                    val uid = dapFormLookupDao.findDataSourceValue(
                                                        parentValue.toString().toInt(),
                                                        control.properties.dataSource.value ?: "",
                                                        dependencyInfo.parentControlField
                                                    )
                                                ) {
                                                    null -> emptyList()
                                                    else -> {
                                                        when (addDisplayField.isEmpty()) {
                                                            true -> dapFormLookupDao.findLookupsByDataSource(
                                                                type,
                                                                displayField,
                                                                dependencyInfo.dataSourceField,
                                                                uid, true, dynamicSql
                                                            )
                                                            false -> dapFormLookupDao.findLookupsByDataSourceWithAdd(
                                                                type,
                                                                displayField,
                                                                addDisplayField,
                                                                dependencyInfo.dataSourceField,
                                                                uid, true, dynamicSql
                                                            )
                                                        }
                                                    }
                                                }
                                                merged.addAll(findDataSource)
                                            }
                                            liveData.value = merged
                                        } catch (e: Exception) {
                                        }
                                    }
                                    else -> {
                                        // Null or other parent types publish an empty list.
                                        liveData.value = emptyList()
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // The parent uid named a section, not a control.
                        liveData.value = emptyList()
                    }
                }
            }
        }
        return liveData
    }


    /**
     * Returns the mutable instance, so the caller can both observe and post.
     */
    fun getNotifyAlertDialog(): MutableLiveData<Any> {
        return notifyAlertDialog
    }

    /**
     * Label of the first btnSave navigation control that has a non-empty label; "" when there is
     * none.
     */
    fun getSaveButtonName():String{
        return formDataWithContent?.content?.navigationControls?.find { it.defaultValue == "btnSave" && it.properties.label.value != "" }?.properties?.label?.value ?: ""
    }

    fun getRequestParameterValue(): Parameter? = requestParameterValue

    open fun getRecordSavedStatus(): Boolean? {
       return formDataWithContent?.savedRecord
    }

    open fun getStatusOfControl(changedCell: DapCell.Control): Boolean? {
        return formDataWithContent?.getControlStatus(changedCell)
    }

    /**
     * Looks only at the first btnExport navigation control. If it is not visible the result is
     * false. If it is visible the result is true unless an access key says Hide for this user.
     */
    fun getPdfButtonVisibleorNot():Boolean{
        formDataWithContent?.content?.navigationControls?.forEach { navcon->
            if(navcon.defaultValue == "btnExport"){
                // A visible button with no matching access key (result -1) is shown, the same as
                // an explicit Show.
                if(navcon.properties.visible.value == true){
                    // The access lookup may run up to three times for the same control, each time
                    // scanning all keys.
                    if (findAccessActionsForExportButtonWithUid(navcon.uid)==1L){
                        return true
                    }
                    else if (findAccessActionsForExportButtonWithUid(navcon.uid)==0L){
                        return false
                    }
                    else if (findAccessActionsForExportButtonWithUid(navcon.uid)==-1L){
                        return true
                    }
                }
                return false
            }
        }
       return false
    }

    open fun getStatusOfFieldUnMask(changedCell: DapCell.Control): Boolean? {
        return formDataWithContent?.getUnmaskStatus(changedCell)
    }
    open fun getStatusOfFieldUnMaskFileUpload(item: DapCell.FileControl): Boolean? {
        return formDataWithContent?.getUnmaskStatusFileUpload(item)
    }



    /**
     * Reads the related record and its form content on IO and joins before returning, so the list
     * is complete when returned. Each requested column with a non-null stored value on a
     * DapControl that is not deprecated becomes a ControlData, in column order. Missing content
     * returns an empty list.
     */
    suspend fun getRelatedDocumentInfoAsArraySync(relatedRecordsColumnList: ArrayList<String>, relatedDocument: DapRelatedDocument): ArrayList<ControlData> {
        val controlDataList = arrayListOf<ControlData>()
        // Launched in viewModelScope and joined, so cancelling the ViewModel cancels the read and
        // an empty or partial list is returned.
        viewModelScope.launch(Dispatchers.IO) {
            val content = dapFormContentDao.getByFormUid(relatedDocument.formUid) ?: return@launch
            val formData = dapFormDataDao.getByUid(relatedDocument.documentUid)
            relatedRecordsColumnList.forEach {
                val control = content.getControl(it)
                if (control is DapControl) {
                    val value = formData?.values?.find { dapControlValue ->
                        dapControlValue.controlUid == it
                    }?.value
                    if (value != null) {
                        // Values are formatted the same way as for email copies, with strike-out
                        // for inactive lookups.
                        val controlData = getEmailCopyControlValue(control, value) as ControlData?
                        if (controlData != null && !control.isDeprecated)
                            controlDataList.add(controlData)
                    }
                }
            }
        }.join()
        return controlDataList
    }


    /**
     * Wraps the suspend version and posts its list once it is complete.
     */
    fun getRelatedDocumentInfoAsArrayLiveData(columnUids: ArrayList<String>, info: DapRelatedDocument):LiveData<Any>{
        val liveData: MutableLiveData<Any> = MutableLiveData()
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                liveData.postValue(getRelatedDocumentInfoAsArraySync(columnUids, info))
            }
        }
      return liveData
    }

    /**
     * Columns to show for the related form; empty when no record is loaded.
     */
    fun getRelatedDocumentDisplayColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> {
        return formDataWithContent?.getRelatedDocumentDisplayColumns(cell) ?: arrayListOf()
    }

    fun getRelatedDocumentFormUid(cell: DapCell.RelatedDocumentsHeader): String {
        return formDataWithContent?.getRelatedDocumentFormUid(cell) ?: ""
    }

    fun getRelatedDocumentSearchColumns(cell: DapCell.RelatedDocumentsHeader): ArrayList<String> {
        return formDataWithContent?.getRelatedDocumentSearchColumns(cell) ?: arrayListOf()
    }

    /**
     * Reports on a new Main scope whether a record with that uid is stored.
     */
    fun getRecordIsAvaialableOrNotCheck(recorduid:String, onResult: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val recordEntity = dapFormDataDao.getByUid(recorduid)
            val recordAvailable = recordEntity != null
            CoroutineScope(Dispatchers.Main).launch {
                onResult(recordAvailable)
            }
        }
    }

    // Builds "<parent value>#<parent data source>" for the parent control of the dependency.
    open fun getParentHierarichyControls(type: String, displayField: String, dependecyHolder: DapDependencyHolder?, dapControlValueArray: ArrayList<Value>?, descriptionValue: Any?, isDAPNumber: Boolean):String{
        // "" is returned when any of the checks below fails.
        var fieldVal:String=""
        if (dependecyHolder != null) {
            val formDataWithContent = this.formDataWithContent
            if (formDataWithContent != null) {
                val controlPrevious = formDataWithContent.getControl(dependecyHolder.parentControlUid)
                if (controlPrevious is DapControl){
                    val parentSectionPrevious = formDataWithContent.getParentSection(dependecyHolder.parentControlUid)
                    val parentSection = formDataWithContent.getParentSection(dependecyHolder.childControlUid)
                    if (parentSectionPrevious!=null && parentSection!=null){
                        // Only a parent outside repeaters, or in the same repeater as the child,
                        // contributes. For example, a parent value [12] with data source Regions
                        // gives "12#Regions"; list brackets are stripped by the prefix and suffix
                        // removal.
                        if ((parentSectionPrevious.dataType=="Repeater" && parentSectionPrevious.uid==parentSection.uid) || parentSectionPrevious.dataType != "Repeater" ){
                            val repeaterSec = parentSectionPrevious.dataType == "Repeater"
                            val mydapControlValue = if (!repeaterSec)
                                formDataWithContent.getDapControlValue(dependecyHolder.parentControlUid)
                            else {
                                val list =
                                    formDataWithContent.anyAsRepeaterValue(formDataWithContent.getDapControlValue(
                                        parentSectionPrevious.uid).value)
                                (if (dependecyHolder.position?.let { list.size> it.toInt() } == true )
                                    list[dependecyHolder.position!!.toInt()].values else arrayListOf()).let {
                                    formDataWithContent.getDapControlValueFromRepeaterRecord(dependecyHolder.parentControlUid,
                                        it,
                                    )
                                }
                            }

                            mydapControlValue?.value

                            // Both branches build the same string, so isDAPNumber does not change
                            // the result.
                            if (isDAPNumber){
                                fieldVal = "${mydapControlValue?.value}".removePrefix("[").removeSuffix("]")?.plus("#${controlPrevious.properties.dataSource.value ?: ""}") ?: ""
                            }
                            else{
                                fieldVal = "${mydapControlValue?.value}".removePrefix("[").removeSuffix("]")?.plus("#${controlPrevious.properties.dataSource.value ?: ""}") ?: ""
                            }
                        }
                    }
                }
            }
        }
        return fieldVal
    }

    /**
     * Read once at construction; a missing "uid" entry throws.
     */
    val uid = savedStateHandle.get<String>("uid")!!


    /**
     * Parses the Users lookup row's JSON and posts its FullName. No row, or no FullName, posts
     * nothing; a FullName that is not a String makes the cast throw.
     */
    fun getUsername(id: Int): LiveData<String?> {
        val result = MutableLiveData<String?>()
        viewModelScope.launch(Dispatchers.IO) {
            val lookupData = dapFormLookupDao.getLookupById(id, "Users")
            lookupData?.let {
                val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type
                gson.fromJson<Map<String, Any?>>(lookupData.data, mapType).let {
                    it["FullName"]?.let { name -> result.postValue(name as String) }
                }
            }
        }

        return result
    }

    /**
     * One-line display label for a stored value, chosen by control type. Dates use
     * DateLabelFormatter with translated Today and Yesterday, times use TimeLabelFormatter,
     * toggles give "Label: Yes" or "Label: No", choices are resolved through the repository's
     * strike-out lookup, and files give "File Upload : n". A null control falls to toString.
     */
    @Suppress("DuplicatedCode")
    suspend fun getStringValue(control: DapControl?, value: Any?): String? {
        var label: String? = null
        val dataSource = control?.properties?.dataSource?.value ?: ""
        val displayField = control?.properties?.dataSourceDisplayField?.value ?: ""
        val isCustom = control?.properties?.useCustomDataSource?.value ?: false
        when (control?.controlType) {
            "TextBox", "TextArea" -> {
                label = value as? String
            }
            "Numeric" -> {
                label = roundOffValueByConfiguration(control, value)
            }
            "Date" -> {
                label = DateLabelFormatter.format(DateStrings.parse(value), language, labels.translate("Today"), labels.translate("Yesterday"))
            }
            "Time" -> {
                label = (value as? LazilyParsedNumber)?.let {
                    TimeLabelFormatter(it.toInt()).format()
                }
            }
            "Toggle" -> {
                // The label property and its wrapper are asserted non-null. A null label value
                // gives the text "null" before the colon.
                label = control.properties!!.label!!.value?.let { labels.translate(it)} + ": " + if (value as? Boolean == true) labels.translate("Yes") else labels.translate("No")
            }
            "DropDownList", "SingleAutoComplete" -> {
                if (isCustom) {
                    // A custom value that is not a String returns null at once.
                    val stringValue = value as? String ?: return label
                    label = repository.strikeOutContentForSystemCustom(
                        0, dataSource,"IsActive", displayField, false, stringValue
                    )
                } else {
                    (value as? LazilyParsedNumber)?.let {
                        label = repository.strikeOutContentForSystemCustom(
                            it.toInt(), dataSource, "IsActive", displayField, true, ""
                        )
                    }

                    (value as? Int)?.let {
                        label = repository.strikeOutContentForSystemCustom(
                            it, dataSource, "IsActive", displayField, true, ""
                        )
                    }
                }
            }
            "MultipleChoice", "Segmented", "MultiAutoComplete", "TreeView" -> {
                // label starts as "", so a control with no list value shows empty text rather than
                // null.
                label = ""
                (value as? ArrayList<*>)?.forEachIndexed { index, translatedValue ->
                    if (isCustom) {
                        if (translatedValue is String) {
                            repository.strikeOutContentForSystemCustom(0,
                                    dataSource,"IsActive", displayField, false, translatedValue).let {
                                label += (if (index == 0) it else ", $it")
                            }
                        }
                    } else {
                        // System ids may be parsed JSON numbers or Ints; other elements are
                        // skipped, but their index still decides whether the next item gets a ", "
                        // prefix.
                        val id = when (translatedValue) {
                            is LazilyParsedNumber -> translatedValue.toInt()
                            is Int -> translatedValue
                            else -> null
                        }
                        id?.let {
                            repository.strikeOutContentForSystemCustom(
                                it, dataSource,"IsActive", displayField, true, "").let {
                                label += (if (index == 0) it else ", $it")
                            }
                        }
                    }
                }
            }
            "FileUpload" -> {
                (value as? ArrayList<*>)?.let {
                    // The count is appended after the translated caption, so two files give the
                    // caption followed by " : 2".
                    label = labels.translate("File Upload") + " : ${it.size}"
                }
            }
            else -> {
                label = value?.toString()
            }
        }
        return label
    }

    /**
     * Passes the form's permissions, or null content, to notifyUsesPermission on a new Main scope.
     */
    fun getUsesPermissionByFormUid(formUid: String, onResult: (result: UserPermissions?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val formContent = dapFormContentDao.getFormContentByUid(formUid)
            CoroutineScope(Dispatchers.Main).launch {
                notifyUsesPermission(onResult, formContent)
            }
        }
    }


    /**
     * Formats a control and its value on IO and posts the label, or "" when there is none.
     */
    fun getValueAsStringLiveData(holder: ControlWithDataHolder): LiveData<String> {
        val liveData: MutableLiveData<String> = MutableLiveData()
        viewModelScope.launch(Dispatchers.IO) {
            val control = holder.control
            val data = holder.data
            liveData.postValue(
                getStringValue(
                    control,
                    data?.value
                ) ?: ""
            )
        }
        return liveData
    }

    /**
     * A string is quoted, so abc becomes "abc" with its quotes. A list becomes quoted items, each
     * followed by " ,", with the final character removed, so [1, 2] gives "1" ,"2" with a trailing
     * space. Any other type gives "", as do exceptions.
     */
    open fun get_Active_InActive_UIDS_from_ControlValues(controlvalue: Any?): String {
        var missionforpatient = ""
        try {
            if (controlvalue is String) {
                missionforpatient += "\"$controlvalue\""
            } else if (controlvalue is ArrayList<*>) {
                var joinedUids = ""
                // Each item is turned into text with toString, so numbers and strings are quoted
                // alike.
                for (data in controlvalue) {
                    joinedUids += "\"" + data.toString() + "\"" + " ,"
                }
                // Drops only the trailing comma of the joined list
                return joinedUids.substring(0, joinedUids.length - 1)
            }
        } catch (exception: Exception) {
        }
        return missionforpatient
    }

    /**
     * Checks the stored form for a MultipleActionItem control on IO and reports on Main.
     */
    fun isContainsActionItem(onResult: (Boolean) -> Unit): Job = viewModelScope.launch(Dispatchers.IO) {
        val isContainsActionItem = hasActionItem()
       viewModelScope.launch(Dispatchers.Main){
           onResult(isContainsActionItem)
       }
    }

    /**
     * Used to link the AI to the DAP-Form
     */
    fun linkAIToDAPRecord(actionItem: CalendarActionItemEntity, formUid: String) {
        // Blocks the calling thread while the record is loaded by the action item's source uid and
        // wrapped with the form, replacing formDataWithContent.
        formDataWithContent = runBlocking {
            val data = dapFormDataDao.getFormDataByUid(actionItem.SourceUID.toString())
            val content = dapFormContentDao.getFormContentByUid(formUid)

            FormDataWithContent(content, data)
        }
        val linkedActionItems =
            CalendarRepository.getInstance().findLinkedActionItems(actionItem.SourceUID.toString())
        // changeActionItemsValues is called with actionItem once per linked item found; its
        // duplicate check means the id is added at most once.
        for (linkedActionItem in linkedActionItems) {
            changeActionItemsValues(actionItem)
        }
        // restrict is true, so validation errors do not stop this save and the outbox entity is
        // marked as saved by the system.
        save(false, false, false, false, true)
    }

    /**
     * Registers an edited image to be updated on save under uid plus type, then posts the cells
     * from Default.
     */
    fun notifyImageEdited(fileInfo: DapFileInfo) {
        viewModelScope.launch(Dispatchers.Default) {
            formDataWithContent?.addFilenameForUpdateWhenDocumentSaved(fileInfo.uid + fileInfo.type, fileInfo)
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    /**
     * This will return a job.
     */
    open fun queryFormDataWithContentAsCells(
        isChildRecord: Boolean,
        fdwc: FormDataWithContent?,
        navigatedFromAuditScreen: Boolean,
        typeString: String,
        list: ArrayList<String>?,
        auditProgramEntity: String,
        leadAuditors: ArrayList<String>?,
        navigatedFromImsScreen: Boolean,
        isIncidentLocked: Boolean,
        imsEntityId: String,
        imsTypeList: ArrayList<Int>?, sectionName: String,
    ): Job {
        // Returns at once if a record is already held, so later calls keep the current edits.
        // Otherwise it loads the stored record and the content, corrects types with the caller's
        // screen flags, applies the duplicate and lock rules, wraps the result and posts both the
        // cells and the object.
        return viewModelScope.launch(Dispatchers.IO) {

            // Because of this early return, only the first load applies the flags passed in.
            if (this@FormDataViewModel.formDataWithContent != null) {
                return@launch
            }

            // The stored record is passed through dapFormDataDao.duplicate for editing, while
            // alreadySavedFormData itself feeds formDataWithContentOld.
            val alreadySavedFormData =  dapFormDataDao.getFormDataByUid(this@FormDataViewModel.dataUid)
            val formDataClone = alreadySavedFormData?.let {dapFormDataDao.duplicate(it) }
            val content = dapFormContentDao.getFormContentByUid(this@FormDataViewModel.formUid)

            // Positional mapping: navigatedFromAuditScreen is the supervisor flag, typeString is
            // thisAuditFor, list is the employee ids, auditProgramEntity is currentUserUID,
            // leadAuditors is locationSearch, navigatedFromImsScreen is the self-register flag,
            // isIncidentLocked is isCurrentLocation, imsEntityId is isIncidentLocation,
            // imsTypeList is incidentLocations and sectionName is currentLocationId.
            correctTypes(
                content,
                navigatedFromAuditScreen,
                typeString,
                list,
                auditProgramEntity,
                leadAuditors,
                navigatedFromImsScreen,
                isIncidentLocked,
                imsEntityId,
                imsTypeList,
                sectionName
            )
            // Offline, a form with unique controls opens its record locked: only delete stays.
            if (!AppSettings.getInstance().isOnline) queryFormDataWithContentAsCells(content, formDataClone)

            //To check whether duplicate is clicked
            if (isDuplicateCheck) {
                // A duplicate takes its create right from the form content but keeps the clone's
                // update and delete rights, gets a new uid, and is marked unsynced.
                val canCreateData = content?.userPermissions?.canCreateData ?: false
                val canUpdateData = formDataClone?.userPermissions?.canUpdateData ?: false
                val canDeleteData = formDataClone?.userPermissions?.canDeleteData ?: false
                formDataClone?.userPermissions = FormDataUserPermissions(
                    canDeleteData,
                    canCreateData,
                    canUpdateData
                )
                formDataClone?.uid = UUID.randomUUID().toString()
                formDataClone?.isSynced = false
                this@FormDataViewModel.formDataWithContent?.savedRecord = false
            }

            // Offline, when no record was passed in, the clone is written back to the store
            // through syncFormDataWithContent.
            if (!AppSettings.getInstance().isOnline && fdwc == null) {
                GlobalScope.async(Dispatchers.Main) {
                    syncFormDataWithContent(content, formDataClone)
                }
            }

            // A locked incident clears all three permissions on the clone.
            if (isIncidentLocked && formDataClone != null) {
                val permissions = FormDataUserPermissions(
                    false,
                    false,
                    false
                )
                formDataClone.userPermissions = permissions
            }

            // Non-child records are wrapped with the content only (null data). Child records get
            // the clone.
            this@FormDataViewModel.formDataWithContent = if (!isChildRecord) {
                FormDataWithContent(content, null, false, isDuplicateCheck)
            } else {
                FormDataWithContent(content, formDataClone, false, isDuplicateCheck)
            }

            // Built from the record as stored, without the duplicate flag.
            formDataWithContentOld = FormDataWithContent(content, alreadySavedFormData, false)
            this@FormDataViewModel.title = labels.translate(content?.title ?: "")

            formDataWithContentLiveData.postValue(
                this@FormDataViewModel.formDataWithContent?.asCellsArray(
                    isChildRecord
                )
            )
            formDataContentLiveData.postValue(this@FormDataViewModel.formDataWithContent)
        }
    }

    /**
     *  In this method we are getting the value of the control which is to be autopopulated.
     *  Then the value is then set to the Control and the result is returned using LiveData.
     */
    open fun refreshControlsonRecordCreation(cell: DapCell.Control): LiveData<Any?> {
        // Only for autopopulate controls with a non-empty default and an unsaved record. The work
        // runs in refreshControlsOnRecordCreationAsync, and the returned LiveData only receives
        // null.
        val controlLiveData = MutableLiveData<Any?>()
        if (cell.control.properties.autopopulate.value) {
            if (cell.control.properties.defaultValue.value != null && cell.control.properties.defaultValue.value.toString() != "") {
                var controlValue: Any? = null
                val formWithContent = formDataWithContent
                // Saved records are left as they are, so defaults are filled only while a record
                // is being created.
                if (formWithContent != null && !formWithContent.savedRecord) {
                    viewModelScope.launch {
                        refreshControlsOnRecordCreationAsync(
                            cell,
                            this@FormDataViewModel,
                            formWithContent
                        )
                    }
                    controlLiveData.postValue(controlValue)
                }
            }
        }
        return controlLiveData
    }


  /**
   * After a binary upload, writes the server's fileId onto the matching file entry of the control
   * named in the response, then refreshes the cells. Exceptions are printed and swallowed.
   */
  fun refreshScreenAfterImageUpload(binaryDapOutboxResponse: BinaryDapOutboxResponse) {
    viewModelScope.launch(Dispatchers.Main) {
      try {
        val data = formDataWithContent?.data
        // Finds the stored value of the control named in the upload response; other controls are
        // not touched.
        val any = data?.values?.find { it.controlUid == binaryDapOutboxResponse.controlUid }
        if (any?.value != null || any?.value != "" && any?.value is ArrayList<*>) {
          val dapFileInfoValue = formDataWithContent?.anyAsDapFileInfoValue(any.value)
          val dapFileInfo = dapFileInfoValue?.find { it.uid == binaryDapOutboxResponse.fileUid }

          dapFileInfoValue?.filter {
            it.uid == dapFileInfo?.uid
          }?.forEach {
            // Every entry with that uid gets the id as text, changing the list that the value
            // refers to.
            it.fileId = binaryDapOutboxResponse.fileId.toString()
          }

          // the control's entry is swapped for the updated value, all other entries are kept
          val newValuesList: ArrayList<DapControlValue> = arrayListOf()
          data!!.values?.forEach {
            if (it != null && it.controlUid != null && it.controlUid === any.controlUid) {
              newValuesList.add(any)
            } else
              newValuesList.add(it)
          }

          data.values = newValuesList

          formDataWithContent?.data = data

          formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Works only on the first enabled call (when count1 reaches 1). It clears every masked control
   * cell: direct ones to null, repeater ones to "" in their row. It waits RECEIVE_TIMEOUT ms after
   * each, so three masked cells take about 1.5 s, and then posts the cells once.
   */
  open fun removeAllMaskingControlValues(cellList: ArrayList<DapCell>, isEnabled: Boolean) {
    if (isEnabled) {
      // Incremented on the caller's thread before the launch, so a second call already sees 2.
      count1++
      viewModelScope.launch(Dispatchers.IO) {

          dapFormContentDao.getDapFormContent(formUid)

          val viewCellsList = ArrayList<DapCell>()

          // only the first request does the work
          if (count1 == 1) {
            // Collects the masked cells first, then clears them in a second pass.
            cellList.forEach {
              val cell = it
              if (cell is DapCell.Control) {
                val mask = cell.control?.properties?.mask
                if (mask != null && mask.value) {
                  viewCellsList.add(it)
                }
              }
            }

            viewCellsList.forEach {
              val cell = it
              if (cell is DapCell.Control) {
                if (cell.repeaterUid == null) {
                  // The control's dataType goes into the stored value's dataType slot.
                  checkUpdateNullsToRepeaterAndSection(cell.control.uid, cell.control.dataType)
                } else {
                  // The parent section is asserted non-null here; cell.position picks the row.
                  val parentSection = formDataWithContent?.getParentSection(cell.control.uid)
                  val anyAsRepeaterValue = formDataWithContent?.anyAsRepeaterValue(formDataWithContent?.getDapControlValue(parentSection!!.uid)?.value)
                  if (anyAsRepeaterValue != null && parentSection != null) {
                    anyAsRepeaterValue.let {
                      parentSection.uid?.let { it1 ->
                        formDataWithContent?.setDapControlValueInRepeater(controlUid = cell.control.uid,
                          dapControlValue = DapControlValue(controlUid = cell.control.uid, value = "", dataType = cell.control.dataType),
                          repeaterValue = anyAsRepeaterValue,
                          repeaterIndex = cell.position,
                          parentSectionUid = it1)
                      }
                    }
                  }
                }
              }
              // Applied after every masked cell, not only repeater ones.
              delay(RECEIVE_TIMEOUT.toLong())
            }
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
          }


      }
    }
  }

  /**
   * Clears values that the form's copy rule leaves out, on the first enabled call only. With
   * CopyEverythingExcept, listed sections are cleared: toggle cells there are set to false, and
   * repeaters are cleared as a whole. With any other action, listed sections are kept and all
   * others cleared. Without a copy rule no section is cleared. Unique controls are then cleared
   * too, with TreeView cells emptied, and the cells are posted once.
   */
  open fun removeSectionWiseField(cellList: ArrayList<DapCell>, isEnabled: Boolean) {
    if (isEnabled) {

      // Incremented before the launch, so later calls skip all clearing and the final post.
      count++
      viewModelScope.launch(Dispatchers.IO) {
        val dapFormContent = dapFormContentDao.getDapFormContent(formUid)

        // only the first request does the work
        dapFormContent?.sections?.forEach { dapSection ->
          var list = ArrayList<String?>()
          // Starts with this section and removes every listed section, so the list is empty
          // exactly when the section is listed.
          list.add(dapSection.uid)
          if (dapFormContent.copyRule != null) {
            val action = dapFormContent.copyRule?.action.toString()
            dapFormContent.copyRule?.sectionId?.forEach { p ->
              list.remove(p)
            }

            // Only sections listed in sectionId are cleared on this path.
            if (action == ("CopyEverythingExcept")) {
              dapFormContent.copyRule?.sectionId?.forEach { p ->
                if (dapSection.dataType != "Repeater") {
                  if (p == dapSection.uid) {
                    dapSection.controls?.forEach { dapControl ->
                      if (count == 1) {
                        // Toggle cells are set to false directly on the cells, besides the null
                        // written to the record below.
                        if (dapControl.controlType == "Toggle") {
                          cellList.filterIsInstance<DapCell.Control>().let {  cellList ->
                            if (cellList.isNotEmpty()) {
                              cellList.forEach { cell ->
                                if (cell is DapCell.Control) {
                                  if (cell.value.controlUid == dapControl.uid) {
                                    cell.value.value = false
                                    cell.value.valueDataType = "Boolean"
                                  }
                                }

                              }
                            }
                          }

                        }
                        checkUpdateNullsToRepeaterAndSection(dapControl.uid, dapControl.dataType)
                      }
                    }
                  }
                } else {
                  if (p == dapSection.uid) {
                    if (count == 1) {
                      checkUpdateNullsToRepeaterAndSection(dapSection.uid, dapSection.dataType)
                    }
                  }
                }
              }
            } else {
              // Any other action keeps the listed sections; a section still in list was not listed
              // and is cleared.
              if (dapSection.dataType != "Repeater") {
                for (p in list) {
                  if (dapSection.uid.equals(p)) {
                    dapSection.controls?.forEach {
                      if (count == 1) {
                        checkUpdateNullsToRepeaterAndSection(it.uid, it.dataType)
                      }
                    }
                  }
                }
              } else {
                // The sectionId list is asserted non-null; an unlisted repeater is cleared as a
                // whole.
                if (!(dapFormContent.copyRule?.sectionId?.contains(dapSection.uid)!!)) {
                  if (count == 1) {
                    checkUpdateNullsToRepeaterAndSection(dapSection.uid, dapSection.dataType)
                  }
                }
              }
            }
          }
        }

        // Unique-value controls are always cleared on a copy, whatever the rule.
        if (count == 1) {
          dapFormContent?.let { formDataWithContentCell ->
            formDataWithContentCell.uniqueConfig?.let { uniqueConfig ->
              uniqueConfig.uniqueControls?.forEach { uniqueControl ->
                val findCell = ArrayList<DapCell>()
                cellList.forEach {
                  if (it is DapCell.Control) {
                    if (it.control?.uid == uniqueControl) {
                      findCell.add(it)
                    }
                  }

                }
                // TreeView cells also get an empty string on the cell before the record value is
                // set to null.
                findCell.forEach {
                  if (it is DapCell.Control) {
                    if (it.control.controlType == "TreeView") {
                      it.value.value = ""
                      it.value.valueDataType = it.control.dataType
                    }
                    checkUpdateNullsToRepeaterAndSection(it.control.uid, it.control.dataType)
                  }
                }
              }
            }
          }
        }
        // One post for all changes made in this call.
        if (count == 1) {
          formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
      }
    }
  }





    /**
     * Stored only; nothing here reads it.
     */
    fun setExecuteOnceAfterRecordResponse(value: Int) {
        executeOnceAfterRecordResponse = value
    }

    /**
     * Delegates to the list model, which the dataUid getter reads back; only logs when the model
     * is gone.
     */
    fun setDataUid(value: String) {
        val listModel = listViewModel?.get()
        if (listModel == null) {
            Timber.e("Set dataUid failed to receive listModel")
        } else {
            listModel.setDataUid(value)
        }
    }

    /**
     * Read by queryFormDataWithContentAsCells and save, so it must be set before loading.
     */
    fun setDuplicateCheck(b: Boolean) {
        isDuplicateCheck = b
    }

    /**
     * Read by save and deleteFile.
     */
    fun setDuplicateData(b: Boolean) {
        isDuplicateData = b
    }

    /**
     * Marks the loaded record unsaved on Default, so the next createBatch sends an ADD.
     */
    open fun saveEnabletofalse(): Job {
        return viewModelScope.launch(Dispatchers.Default) {
            formDataWithContent?.apply {
                savedRecord = false
            }
        }
    }

    /**
     * Validates first and, unless restrict is set, returns the errors without saving. Otherwise,
     * on Default, it removes deleted repeater rows and joins that, reads the stored record again,
     * normalises values, and stamps update data (saved records) or creation point and permissions
     * (new ones). It then saves the record, queues the outbox batch and files, marks the record
     * saved, runs both uploaders and posts success with the record uid.
     */
    open fun save(
        isRecordCreateFromRelatedDataControl: Boolean,
        isBackToRelatedData: Boolean = false,
        navigatedFromAuditScreen: Boolean = false,
        navigatedFromImsScreen: Boolean = false,
        restrict: Boolean = false
    ): LiveData<SaveResult> {

        val liveData = MutableLiveData<SaveResult>()
        // Captured once, so the coroutine keeps working on this object even if formDataWithContent
        // is replaced.
        val value = formDataWithContent
        if (value != null) {
            val errors =
                value.validate()
            // With restrict set, errors are ignored and the save goes ahead.
            if (errors.isNotEmpty() && !restrict) {
                liveData.value = SaveResult(
                    false, errors
                )
            } else {
                // isRecordCreateFromRelatedDataControl becomes the close flag, so such saves post
                // the record uid to _closeState.
                val removal = removeRepeaterRecord(value, false, isRecordCreateFromRelatedDataControl)
                viewModelScope.launch(Dispatchers.Default) {
                    // The rows marked "Delete" are taken out before the record is read for saving.
                    removal?.join()
                    // The stored values from before this save, passed to createBatch to filter the
                    // outbox values.
                    val refreshedDapFormDataEntity =
                        dapFormDataDao.getByUid(dataUid)?.let { dapFormDataDao.refresh(it) }
                    // Repeater rows and excess values are normalised before data is checked and
                    // written.
                    value.changeAddStatusForRepeaterRecords(isDuplicateData)
                    value.removeExcessValuesForSave()
                    value.checkNumericControlsFormat()
                    // A missing data posts failure with the errors, which may be an empty list.
                    if (value.data == null) {
                        liveData.postValue(SaveResult(false, errors))
                        return@launch
                    }
                    val data =
                        value.data ?: return@launch

                    // The location is requested on every save, but only a Located result is
                    // stored.
                    val gpsLocationResult =
                        gpsProvider.getLocation()

                    // Updating fields before saving
                    if (isDuplicateCheck) {
                        // A duplicate is saved as new, with no update user, point or date.
                        value.savedRecord = false
                        data.apply {
                            updatedBy = null
                            updatedPoint = null
                            updatedDate = null
                        }
                    }
                    // May move the record to the linked form and mark it unsaved, which changes
                    // the branch taken below.
                    setDataCreationToOtherLinkedForm(
                        isRecordCreateFromRelatedDataControl,
                        data,
                        value
                    )
                    // Saved records get the update date, user and point. Unsaved ones get the
                    // creation point and new permissions.
                    if (value.savedRecord) {
                        val now = DateStrings.format(Date())
                        val userId =
                            userInfo.Id?.toInt() ?: 0
                        data.updatedDate = now
                        data.updatedBy = userId
                        // The same user and time are also written into the system-generated
                        // section.
                        value.setUpdatedInfoToSystemGeneratedSection(userId, now)
                        if (gpsLocationResult is GpsLocationResult.Located) {
                            data.updatedPoint = listOf(
                                gpsLocationResult.latitude,
                                gpsLocationResult.longitude
                            )
                        }
                        data.uid?.let {
                            logger.log(DapLogEvent.DapCloseAndSaveDocument, formUid, it)
                        }
                        logger.flush()
                    } else {
                        if (gpsLocationResult is GpsLocationResult.Located) {
                            data.createdPoint = listOf(
                                gpsLocationResult.latitude,
                                gpsLocationResult.longitude
                            )
                        }
                        // New records take the user's module 75 edit and delete permissions
                        data.userPermissions.canUpdateData =
                            PermissionChecker.instance().check(
                                750009L,
                                75L,
                                750006L
                            )

                        data.userPermissions.canDeleteData =
                            PermissionChecker.instance().check(
                                750008L,
                                75L,
                                750006L
                            )

                        // From the audit or IMS screen, a user without a mapped entity under id 75
                        // gets full update and delete rights.
                        if (navigatedFromAuditScreen && !checkifDAPModulePermission(75)) {
                            data.userPermissions.canUpdateData = true
                            data.userPermissions.canDeleteData = true
                        }
                        if (navigatedFromImsScreen && !checkifDAPModulePermission(75)) {
                            data.userPermissions.canUpdateData = true
                            data.userPermissions.canDeleteData = true
                        }

                        data.uid?.let {
                            logger.log(DapLogEvent.DapCloseAndAddDocument, formUid, it)
                        }
                        logger.flush()
                    }
                    Timber.d("Json before Save: " + gson.toJson(data))
                    // A duplicate takes canUpdateData back from copyOfCanUpdateData after the
                    // permission stamps.
                    if (isDuplicateCheck) {
                        data.userPermissions.canUpdateData =
                            data.userPermissions.copyOfCanUpdateData
                    }
                    // True when the form defines unique controls; this is passed as
                    // updateCalendarActioItems' isForNewRecord.
                    val isUniqueExist =
                        value.content?.uniqueConfig?.uniqueControls.isNullOrEmpty().not()
                    updateCalendarActioItems(isUniqueExist)
                    dapFormDataDao.save(data)
                    // hasActionItems not true means the batch is marked isDapSave; the two calls
                    // differ only in that flag.
                    if (hasActionItems != true)
                        createBatch(
                            value,
                            isDuplicateCheck,
                            refreshedDapFormDataEntity?.values,
                            isDapSave = true,
                            restrict
                        )
                    else
                        createBatch(
                            value,
                            isDuplicateCheck,
                            refreshedDapFormDataEntity?.values,
                            isDapSave = false,
                            restrict
                        )

                    // The save's own flags decide whether the temporary files are cleaned
                    // afterwards.
                    createBinaryOutboxEntities(
                        value,
                        isRecordCreateFromRelatedDataControl,
                        isBackToRelatedData
                    )


                    // Set before the uploads, so a later save of this record sends an UPDATE.
                    value.savedRecord = true
                    dapOutboxDataUploader.upload()
                    // Each binary upload response writes its file id into the displayed record.
                    dapBinaryOutboxDataUploader.upload().forEach { refreshScreenAfterImageUpload(it) }
                    val saveResult = SaveResult(
                        true,
                        null,
                        null,
                        data.uid
                    )
                    liveData.postValue(saveResult)
                }
            }
        }
        return liveData
    }

    /**
     * Stored only.
     */
    fun setBackNavigationAfterAutosave(backNavigationAfterAutosave: Boolean) {
        this.backNavigationAfterAutosave = backNavigationAfterAutosave
    }

    /**
     * Forwards the changed cell to the record; isUserChange is not passed on.
     */
    open fun setControlInformationInViewModel(changedCell: DapCell.Control, isUserChange: Boolean) {
        formDataWithContent?.setPopulateControlInformation(changedCell)
    }

    /**
     * Stored only.
     */
    fun setCellForRelatadData(relatedDocumentsHeader: DapCell.RelatedDocumentsHeader?) {
        this.cellForRelatadData = relatedDocumentsHeader
    }

    /**
     * Toggles a repeater header's collapsed state and refreshes the cells.
     */
    fun setCollapsedRepeaterHeader(repeaterUid: String, isCollapsed: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.setCollapsedRepeaterHeader(repeaterUid, isCollapsed)
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())
        }
    }

    fun setCollapsedRepeaterRecord(repeaterUid: String, position: Int, isCollapsed: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            formDataWithContent?.setCollapsedRepeaterRecord(repeaterUid, position, isCollapsed)
            formDataWithContentLiveData.postValue(formDataWithContent?.asCellsArray())

        }
    }



    /**
     * The first message covers a null reference, the second a collected model.
     */
    fun setFormUid(value: String) {
        val listViewModel = listViewModel ?: run {
            Timber.e("Set formUid failed to receive listModel")
            return
        }
        // The elvis runs only when get() returns null.
        listViewModel.get()?.setFormUid(value) ?: run {
            Timber.e("Set formUid failed to receive listModel")
        }
    }


    /**
     * For each action item of the current record, the orphan-clear statement runs when
     * isForNewRecord is false, once per item. Items flagged NewActionItem have that flag and
     * NewDapRecord reset to false, and are inserted again in one batch.
     */
    fun updateCalendarActioItems(isForNewRecord: Boolean) {
        var calenderSearchRepository = CalendarSearchRepository.getInstance()
        calenderSearchRepository.getCalendarActionItems(
            formDataWithContent?.data?.uid.toString()
        ).also { actionItems ->

            val calendarActionItemEntityList: MutableList<CalendarActionItemEntity> =
                mutableListOf()
            actionItems.forEach {

                // The same statement runs once per action item; with no items it never runs.
                if (!isForNewRecord) {
                    CalendarRepository.getInstance().executeStatement(OrphanActionItemEntity.clearStatement)
                }

                // Items that are not new are left out of the batch insert.
                if (it.NewActionItem == true) {
                    it.NewActionItem = false
                    if (it.NewDapRecord == true)
                        it.NewDapRecord = false

                    calendarActionItemEntityList.add(it)
                }
            }

            // Called even when the list is empty.
            CalendarRepository.getInstance().insertActionsItemList(calendarActionItemEntityList)

        }
    }


    /**
     * Remembers text inputs as the last edited control (identifier and row position) and clears
     * the cell's validation errors synchronously. The value is then applied in a coroutine:
     * success updates masking and posts Resource.success(true), failure posts the record's
     * validationResult. With no record, the LiveData never gets a value.
     */
    open fun updateValue(cell: DapCell.Control, onAction: Boolean): LiveData<Resource<Boolean>> {
        // Only these three types are tracked as last edited; every other type resets both fields
        // to null.
        if (arrayOf("TextBox", "Numeric", "TextArea").contains(cell.control.controlType)) {
            lastEditedControlIdentifier = ControlIdentifier(cell.control.uid, cell.repeaterUid)
            lastEditedRepeaterPosition = cell.position
        } else {
            lastEditedControlIdentifier = null
            lastEditedRepeaterPosition = null
        }

        return MutableLiveData<Resource<Boolean>>().also {
            formDataWithContent?.let { formData ->
                formData.clearValidationErrors(cell)
                // Launched on viewModelScope's default Main dispatcher, so the result is posted
                // from Main.
                viewModelScope.launch {

                    // Masking is updated only when the value was accepted.
                    if (formData.updateValue(cell, onAction)) {

                        updateValueForMasking(cell, onAction)
                        it.postValue(Resource.success(true))
                    } else {
                        it.postValue(formData.validationResult)
                    }


                }
            }
        }
    }

    /**
     * Passes the changed cell to the record's masking update; onAction is not passed on.
     */
    open fun updateValueForMasking(
        changedCell: DapCell.Control,
        onAction: Boolean
    ) {
        formDataWithContent?.let { formData ->
            formData.setMaskingUpdateControlValue(changedCell)
        }
    }

    /**
     * Passes a file cell to the record so its file-upload value is set for masking.
     */
    open fun updateValueForMaskingFileUpload(
        changedCell: DapCell.FileControl
    ) {
        formDataWithContent?.let { formData ->
            formData.setDapControlValueForFileUpload(changedCell)
        }
    }

    // Validates the given cells on a background scope.
    open fun validateSection(
        cellList: ArrayList<DapCell>,
        activity: FragmentActivity?,
        isSubmitting: Boolean,
        parentFormUId: String
    ): Deferred<Boolean> =
        CoroutineScope(Dispatchers.Default).async {
            // No loaded record gives false.
            formDataWithContent?.validateSection(cellList, parentFormUId) ?: false
        }

    /** The uid of the record whose repeater rows are removed and closed: the record this screen edits. */
    private val recordUid: String
        get() = dataUid

    /** The uid of the record last closed by removeRepeaterRecord. */
    private val _closeState = MutableLiveData<String>()

    /**
     * Runs the set-action script in removeRepeaterRecord when set actions point at the removed
     * record.
     */
    private val scriptHandler: ScriptHandler by inject()

    /** Offline, the record that the screen opens is kept in the store as the screen has it (a duplicate under its new uid). */
    private fun syncFormDataWithContent(content: DapFormContent?, data: DapFormData?) {
        // Both content and data must be present; the record is saved on IO in viewModelScope.
        if (content != null && data != null) {
            viewModelScope.launch(Dispatchers.IO) { dapFormDataDao.save(data) }
        }
    }
}
