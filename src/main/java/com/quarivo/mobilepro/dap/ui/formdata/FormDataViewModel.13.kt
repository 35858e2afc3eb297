package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapDependencyHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapLookupHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import owner.ViewModelOwner

/**
 * Supplies lookup lists for form controls. Each list is filtered by data source filters and, when
 * a dependency is given, by the value of the parent control.
 */
open class FormDataViewModel : ViewModel(), ViewModelOwner {

    private var formDataWithContent: FormDataWithContent? = null

    fun getLookups(
        type: String,
        displayField: String,
        addDisplayField: String,
        unsorted: Boolean,
        dependencyInfo: DapDependencyHolder?,
        dataSourceFilters: ArrayList<Value>?,
        controlUid: Any? = null,
    ): LiveData<List<DapLookupHolder>> {
        // Each call gets a fresh LiveData, so results from one call never reach observers of an
        // earlier call.
        val liveData = MutableLiveData<List<DapLookupHolder>>()
        // Runs on Main because results are posted with liveData.value, which LiveData only accepts
        // on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            // Built once and passed to every DAO query below, so all branches apply the same
            // filters.
            val dynamicSql = dataSourceFilterQueryConstruction(dataSourceFilters)

            if (dependencyInfo == null) {
                val result: List<DapLookupHolder> = if (unsorted) {
                    // An empty addDisplayField selects the query without a sub-display column.
                    if (addDisplayField.isEmpty())
                        getDapFormLookupDao().fetchLookupsUnsorted(type, displayField, true, dynamicSql)
                    else
                        getDapFormLookupDao().fetchLookupsUnsortedWithAdd(type, displayField, addDisplayField, true, dynamicSql)
                } else {
                    if (addDisplayField.isEmpty())
                        getDapFormLookupDao().fetchLookups(type, displayField, true, dynamicSql)
                    else
                        getDapFormLookupDao().fetchLookupsWithAdd(type, displayField, addDisplayField, true, dynamicSql)
                }

                // A Number is a single selected id. An ArrayList holds several selected ids. Any
                // other controlUid gets the fetched list unchanged.
                if (controlUid is Number) {
                    val dName = getRepository()
                        .getLookupDisplayValue(controlUid.toInt(), type, displayField)
                    val dName2 = getRepository()
                        .getLookupDisplayValue(controlUid.toInt(), type, addDisplayField)
                    val dLookupIsActive = getRepository()
                        .getLookupIsActive(controlUid.toInt(), type, "IsActive")
                    // DapLookupHolder takes the active flag as an Int, so true becomes 1 and false
                    // becomes 0.
                    val dLookupIsActive2 = if (dLookupIsActive) 1 else 0
                    // Works on a copy so the DAO result is not changed. This lets a stored
                    // selection be appended when the fetched list does not contain it.
                    val innerResult = ArrayList(result)
                    // Requires a loaded form with savedRecord set, because !! throws when either
                    // is null. The stored value is only appended for saved records.
                    if (dName != null && getFormDataWithContent()?.savedRecord!!) {
                        // Matching by id keeps the selected item from appearing twice when the
                        // query already returned it.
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
                    // Every id goes through toString().toInt(), so a non-numeric entry throws
                    // NumberFormatException and the catch below posts an empty list.
                    try {
                        for (uid in controlUid) {
                            // "@@CurrentUser" is not a numeric id, so it is skipped before any
                            // toInt() call.
                            if (uid != "@@CurrentUser") {
                                val dName = getRepository()
                                    .getLookupDisplayValue(
                                        uid.toString().toInt(),
                                        type,
                                        displayField
                                    )
                                val dName2 = getRepository()
                                    .getLookupDisplayValue(
                                        uid.toString().toInt(),
                                        type,
                                        addDisplayField
                                    )
                                val dLookupIsActive = getRepository()
                                    .getLookupIsActive(uid.toString().toInt(), type, "IsActive")
                                val dLookupIsActive2 = if (dLookupIsActive) 1 else 0
                                if (dName != null) {
                                    if (getFormDataWithContent()?.savedRecord!!) {
                                        if (innerResult.firstOrNull { i -> i.id == uid.toString().toInt() } == null)
                                            innerResult.add(
                                                DapLookupHolder(
                                                    id = uid.toString().toInt(), displayValue = dName,
                                                    displaySubValue = dName2, inactiveLookup = dLookupIsActive2
                                                )
                                            )
                                    }
                                } else {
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
                // Without a loaded form nothing is posted, and observers never receive a value for
                // this call.
                val record = getFormDataWithContent() ?: return@launch

                var listDataSource: List<DapLookupHolder> = emptyList()
                // Filtering by a parent only works when the parent is a DapControl. Otherwise the
                // list is empty.
                when (val control = record.getControl(dependencyInfo.parentControlUid)) {
                    //Parent Control
                    is DapControl -> {
                        val repeaterControl1 =
                            record.getParentSection(dependencyInfo.parentControlUid)
                        val repeaterControl2 =
                            record.getParentSection(dependencyInfo.childControlUid)

                        // These stay empty when controlUid is not a Number, so the fallback item
                        // at the end then has blank display text.
                        var dName: String? = ""
                        var dName2: String? = ""

                        if (controlUid is Number) {
                            dName = getRepository()
                                .getLookupDisplayValue(
                                    controlUid.toString().toInt(),
                                    type,
                                    displayField
                                )
                            dName2 = getRepository()
                                .getLookupDisplayValue(
                                    controlUid.toString().toInt(),
                                    type,
                                    addDisplayField
                                )
                        }

                        when {
                            repeaterControl1 == null -> {
                                liveData.value = emptyList()
                            }
                            repeaterControl2 == null -> {
                                liveData.value = emptyList()
                            }
                            // A parent inside a repeater has per-row values. If the child sits in
                            // a different section there is no row to pair with, so the list is
                            // empty.
                            repeaterControl1.dataType == "Repeater" && repeaterControl1.uid != repeaterControl2.uid -> {
                                liveData.value = emptyList()
                            }
                            else -> {

                                var parentControlValue: DapControlValue? = null
                                // Inside a repeater, the parent value comes from the row at
                                // dependencyInfo.position. Outside one, it is the form-level
                                // value.
                                when (repeaterControl1.dataType == "Repeater") {
                                    true -> {
                                        val controlValue = record.getDapControlValue(
                                            dependencyInfo.repeaterUid!!
                                        )
                                        Logger.log("Repeater Record : ${controlValue.value}}")
                                        val repeaterArrayList =
                                            record.anyAsRepeaterValue(controlValue.value)

                                        val position = dependencyInfo.position
                                        // A null or out-of-range position yields no row values.
                                        // For example, with 3 rows, position 3 gives an empty list
                                        // and the parent value found is null.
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
                                                dependencyInfo.parentControlUid,
                                                repeaterRecords
                                            )
                                    }
                                    else -> {
                                        repeaterControlValue =
                                            record.getDapControlValue(dependencyInfo.childControlUid)
                                    }
                                }
                                // The type of the parent value picks the branch. Number and
                                // ArrayList values are looked up by numeric id, and String values
                                // by text.
                                val selectedValue = parentControlValue?.value
                                when  {
                                    selectedValue is Number -> {
                                        // A missing data source name becomes "". A non-String
                                        // value makes the cast throw.
                                        val ds =
                                            (control.properties.dataSource.value ?: "") as String
                                        val findDataSourceValue = getDapFormLookupDao().findDataSourceValue(
                                            selectedValue.toInt(),
                                            ds, dependencyInfo.parentControlField
                                        ) ?: run {
                                            liveData.value = emptyList()
                                            return@launch
                                        } as String


                                        // The parent's matched value becomes the key for filtering
                                        // the child's lookups on dataSourceField.
                                        listDataSource = when (addDisplayField.isEmpty()) {
                                            true -> getDapFormLookupDao().findLookupsByDataSource(
                                                type,
                                                displayField,
                                                dependencyInfo.dataSourceField,
                                                findDataSourceValue, true, dynamicSql
                                            )
                                            false -> getDapFormLookupDao().findLookupsByDataSourceWithAdd(
                                                type,
                                                displayField, addDisplayField,
                                                dependencyInfo.dataSourceField,
                                                findDataSourceValue, true, dynamicSql
                                            )
                                        }
                                        liveData.value = listDataSource
                                    }
                                    selectedValue is String -> {
                                        val ds =
                                            (control.properties.dataSource.value ?: "") as String
                                        val findDataSourceValue =
                                            getRepository().findLookupValue(
                                                selectedValue,
                                                ds, dependencyInfo.parentControlField
                                            ) ?: run {
                                                liveData.value = emptyList()
                                                return@launch
                                            } as String

                                        when (addDisplayField.isNotEmpty()) {
                                            true -> listDataSource =
                                                getDapFormLookupDao().findLookupsByDataSourceWithAdd(
                                                    type, displayField, addDisplayField,
                                                    dependencyInfo.dataSourceField,
                                                    findDataSourceValue, true, dynamicSql
                                                )
                                            false -> listDataSource = getDapFormLookupDao().findLookupsByDataSource(
                                                type, displayField,
                                                dependencyInfo.dataSourceField,
                                                findDataSourceValue, true, dynamicSql
                                            )
                                        }

                                        // When the filter matches nothing but the child already
                                        // holds a value, that value is shown alone so the current
                                        // selection stays visible. Its value must parse as an Int,
                                        // or toInt() throws.
                                        if (repeaterControlValue != null && listDataSource.isEmpty()) {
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
                                            selectedValue.forEach { parentValue ->
                                                val findDataSource: List<DapLookupHolder> = when (
                                                    val uid = getDapFormLookupDao().findDataSourceValue(
                                                        parentValue.toString().toInt(),
                                                        (control.properties.dataSource.value ?: "") as String,
                                                        dependencyInfo.parentControlField
                                                    )
                                                ) {
                                                    // A parent value with no data source match
                                                    // contributes an empty list instead of stopping the
                                                    // loop.
                                                    null -> emptyList()
                                                    else -> {
                                                        when (addDisplayField.isEmpty()) {
                                                            true -> getDapFormLookupDao().findLookupsByDataSource(
                                                                type,
                                                                displayField,
                                                                dependencyInfo.dataSourceField,
                                                                uid, true, dynamicSql
                                                            )
                                                            false -> getDapFormLookupDao().findLookupsByDataSourceWithAdd(
                                                                type,
                                                                displayField,
                                                                addDisplayField,
                                                                dependencyInfo.dataSourceField,
                                                                uid, true, dynamicSql
                                                            )
                                                        }
                                                    }
                                                }
                                                liveData.value = findDataSource
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                    else -> {
                                        liveData.value = emptyList()
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        liveData.value = emptyList()
                    }
                }
            }
        }
        // Returned before the coroutine finishes. Callers must observe it to get the list, and in
        // some branches no value is ever posted.
        return liveData
    }
}
