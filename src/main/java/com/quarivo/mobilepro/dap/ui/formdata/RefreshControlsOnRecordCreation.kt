/*
 * Re-checks one lookup control of a new record and, when the control is set to autopopulate, runs
 * the view model's autopopulation and then republishes the form's cells. With a data source
 * filter, the filter becomes a query and either the standard or the custom lookup DAO is searched
 * for a row matching the control's value, and only a match triggers autopopulation. Without a
 * filter, autopopulation runs whenever the flag is set. Cells inside a repeater never autopopulate
 * here.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.ui.formdata.holders.DapCell

suspend fun refreshControlsOnRecordCreationAsync(
    cell: DapCell.Control,
    viewModel: FormDataViewModel,
    formData: FormDataWithContent
) {
    // Any failure, such as a lookup query error or an unparsable value, is swallowed and posts
    // nothing.
    try {
        // Records whether checkAutoPopulate ran; if it never did, the LiveData is left as it was.
        var isUpdatedControls = false
        cell.control.let {
            val control = it.properties

            val filter = control.dataSourceFilter.value
            if (filter != null) {
                // The same queryFilter is passed to whichever lookup query runs below.
                val queryFilter = viewModel.dataSourceFilterQueryConstruction(filter)

                // Standard lookups are matched on their numeric id, custom lookups on their string
                // uid.
                if (!control.useCustomDataSource.value) {
                    // Missing data source names fall back to empty strings, and the query still
                    // runs with them.
                    val dataSource = control.dataSource.value ?: ""
                    val dataSourceField = control.dataSourceDisplayField.value ?: ""
                    val dataSourceAdditionalDisplayField = control.dataSourceAdditionalDisplayField.value ?: ""

                    // An empty additional display field selects the plain query; any other value
                    // selects the variant that also takes that field.
                    val list = if (dataSourceAdditionalDisplayField.isEmpty()) {
                        viewModel.dapFormLookupDao.findLookups(dataSource, dataSourceField, true, queryFilter)
                    } else {
                        viewModel.dapFormLookupDao.findLookupsWithAdditional(dataSource, dataSourceField, dataSourceAdditionalDisplayField, true, queryFilter)
                    }
                    list?.let {
                        if (list.isNotEmpty()) {
                            // Example: a lookup with id 7 matches a cell whose value prints as
                            // "7".
                            list.forEach { lookup ->
                                if (lookup.id == cell.value.value.toString().toInt()) {
                                    //Autopopulate controls if the value is match and the control is autopopulated
                                    if (control.autopopulate.value && cell.repeaterUid == null) {
                                        viewModel.checkAutoPopulate(cell.control, cell.position, false)
                                        isUpdatedControls = true
                                    }
                                    // Leaves the list's let block at the first match, so later
                                    // lookups are not compared, even when this match did not
                                    // autopopulate.
                                    return@let
                                }
                            }
                        }
                    }
                } else {
                    val dataSource = control.dataSource.value ?: ""
                    val dataSourceField = control.dataSourceDisplayField.value ?: ""
                    val dataSourceAdditionalDisplayField = control.dataSourceAdditionalDisplayField.value ?: ""

                    // Derived from the cell's current value and passed to both custom lookup
                    // queries.
                    val controlUidsValidator = viewModel.get_Active_InActive_UIDS_from_ControlValues(cell.value.value)

                    val list = if (dataSourceAdditionalDisplayField.isEmpty()) {
                        viewModel.dapFormCustomLookupDao2.findCustomLookups(dataSource, dataSourceField, true, queryFilter, controlUidsValidator)
                    } else {
                        viewModel.dapFormCustomLookupDao2.findCustomLookupsWithAdditional(dataSource, dataSourceField, dataSourceAdditionalDisplayField, true, queryFilter, controlUidsValidator)
                    }
                    list?.let {
                        if (list.isNotEmpty()) {
                            // Same scan as the standard branch, but the lookup uid is compared
                            // with the value as a string, so no number parsing happens.
                            list.forEach { lookup ->
                                if (lookup.uid == cell.value.value.toString()) {
                                    //Autopopulate controls if the value is match and the control is autopopulated
                                    if (control.autopopulate.value && cell.repeaterUid == null) {
                                        viewModel.checkAutoPopulate(cell.control, cell.position, false)
                                        isUpdatedControls = true
                                    }
                                    return@let
                                }
                            }
                        }
                    }
                }
            } else {
                //Autopopulate controls if the control is autopopulated regardless the lookup filter
                if (control.autopopulate.value && cell.repeaterUid == null) {
                    viewModel.checkAutoPopulate(cell.control, cell.position, false)
                    isUpdatedControls = true
                }
            }
        }
        // The cells are posted only after every lookup has been checked.
        if (isUpdatedControls) {
            // The cells are rebuilt from formData, so changes made by checkAutoPopulate must
            // already be applied to it.
            viewModel.formDataWithContentLiveData.postValue(formData.asCellsArray())
        }
    } catch (ex: Exception) {
        // failures while refreshing the lookups are ignored
    }
}
