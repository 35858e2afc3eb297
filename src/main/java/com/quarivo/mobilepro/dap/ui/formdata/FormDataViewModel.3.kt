package com.quarivo.mobilepro.dap.ui.formdata

import base.ViewModelOwner
import androidx.lifecycle.ViewModel
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.UserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.FilterProperty
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import managers.AppSettings
import managers.FieldMappingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class FormDataViewModel : ViewModel(), ViewModelOwner {

    /**
     * Adjusts the data types of the form's controls and pre-fills default values and
     * data source filters from the mapped fields.
     */
    private fun correctTypes(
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
        // When both flags are set, the self-register block below runs second and its permissions
        // replace these.
        if (shouldMarkCurrentUserAsSupervisor) {
            formContent?.userPermissions =
                UserPermissions(true, true, true, true, true, true)
        }
        // The fourth permission is granted only when the user is not at the current location.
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

        if (formContent != null) {
            val sections = formContent.sections
            if (sections != null) {
                sections.forEach {
                    val controls = it.controls
                    controls.forEach control@{ control->
                        if (control.controlType == "Numeric")
                        {
                            // Only Numeric controls typed Integer become Decimal. Other data types
                            // and other control types are left as they are.
                            if (control.dataType == "Integer") {
                                control.dataType = "Decimal"
                            }
                        }
                        if (shouldMarkCurrentUserAsEmployeeSelfRegister) {
                            // The entity and its field mappings are looked up again for every
                            // control. When no entity matches currentLocationId, neither incident
                            // default is set.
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
                                    // Removes duplicates and keeps first-seen order, so [3, 1, 3,
                                    // 2] becomes [3, 1, 2]. A null incidentLocations still sets an
                                    // empty list as the default.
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
                            if (shouldMarkCurrentUserAsSupervisor) {

                            // Every supervisor-path mapping (Employee, ThisAuditFor, AuditUID,
                            // LeadAuditor) is resolved against this one fixed entity name.
                            val currenEntity = FieldMappingRepository.getInstance()
                                .findEntity("Audit Acknowledgement")
                            // Employee
                            if (ohsInfoEmployee != null && ohsInfoEmployee.size > 0) {
                                val field = FieldMappingRepository.getInstance().getFieldMapping(
                                    currenEntity!!.EntityId,
                                    "Employee"
                                )
                                if (control.uid == field?.FormFieldUID) {
                                    // Any existing filter is replaced by one with a single "Eq"
                                    // condition on "Id" that matches the employee list.
                                    control.properties?.dataSourceFilter =
                                        FilterProperty()
                                    control.properties?.dataSourceFilter?.text = "DataSourceFilter"
                                    control.properties?.dataSourceFilter?.value = ArrayList()
                                    // Copies the IDs, so later changes to the caller's list don't
                                    // reach the stored filter.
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
                            // A null or empty thisAuditFor leaves the default untouched. Otherwise
                            // the value is wrapped in a one-element list.
                            if (!thisAuditFor.isNullOrEmpty() && control.uid == thisAuditForField?.FormFieldUID) {
                                control.properties?.defaultValue?.value = arrayListOf(thisAuditFor)
                            }
                            // AuditUID
                            val uidField = FieldMappingRepository.getInstance().getFieldMapping(
                                currenEntity.EntityId,
                                "AuditUID"
                            )
                            // This is gated on thisAuditFor, not on currentUserUID, so a null or
                            // empty user UID can still be written here.
                            if (!thisAuditFor.isNullOrEmpty() && control.uid == uidField?.FormFieldUID) {
                                control.properties?.defaultValue?.value = currentUserUID
                            }
                            // LeadAuditor
                            val leadAuditorField = FieldMappingRepository.getInstance()
                                .getFieldMapping(
                                    currenEntity.EntityId,
                                    "LeadAuditor"
                                )
                            // Unlike Employee, the LeadAuditor filter is always replaced. A null
                            // or empty locationSearch gives an "Eq" condition with an empty ID
                            // list.
                            if (control.uid == leadAuditorField?.FormFieldUID) {
                                control.properties?.dataSourceFilter =
                                    FilterProperty()
                                control.properties?.dataSourceFilter?.text = "DataSourceFilter"
                                control.properties?.dataSourceFilter?.value = ArrayList()
                                val content = ArrayList<String>()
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
}
