package com.quarivo.mobilepro.dap.ui.formdata

import L3.g_2
import display.DateLabelFormatter
import dates.DateStrings
import androidx.lifecycle.ViewModel
import com.quarivo.mobilepro.dap.FileRepository
import com.quarivo.mobilepro.dap.GpsProvider
import com.quarivo.mobilepro.dap.Labels
import com.quarivo.mobilepro.dap.Logger
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.ui.summery.ControlData
import com.quarivo.mobilepro.data.base.BaseEntity
import com.quarivo.mobilepro.data.common.LanguageEntity
import core.AppSettings
import core.DateRange
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.text.DateFormat
import java.text.ParseException
import java.util.Date

open class FormDataViewModel : ViewModel(), KoinComponent {

    private val labels: Labels by inject()
    private val language: LanguageEntity by inject()
    private val fileRepository: FileRepository by inject()
    private val gpsProvider: GpsProvider by inject()
    private val logger: Logger by inject()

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

                                dataForCheckBoxList += if (i.index != 0)
                                    ", $controlValueForCustom"
                                else
                                    controlValueForCustom
                            }

                        } else {
                            val numberValue = dataForCheckBoxListId[i.index] as? g_2
                            numberValue?.let {
                                val controlValueForSystem = strikeOutContentForSystemCustom(
                                    repository,
                                    numberValue.intValue(),
                                    dataSourceExpression,  //LookupTableName
                                    "IsActive",  // Filter column name
                                    dataSourceField,
                                    true, // When ID
                                    ""
                                )
                                dataForCheckBoxList += if (i.index != 0) ", $controlValueForSystem" else controlValueForSystem
                            }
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
                val ctrlDateValue =
                    fieldValue as? Date?

                controlData = ControlData()
                controlData.data = ctrlDateValue?.let { DateStrings.formatDateTime(it) }
                controlData.valueDataType = "DateTime"

                dataForCheckBoxList = DateLabelFormatter.format(
                    ctrlDateValue,
                    language,
                    labels["Today"],
                    labels["Yesterday"]
                )
            }
            "Toggle" -> {

                val dataForCheckBoxValue = fieldValue as? Boolean
                controlData = ControlData()
                controlData.data = dataForCheckBoxValue
                controlData.valueDataType = "Boolean"
            }
            "Time" ->
                with(fieldValue as? g_2) {
                    controlData = ControlData()
                    if (this != null) {
                        controlData.data = this.intValue()
                        controlData.valueDataType = "Integer"
                    }
                }
            "FileUpload" -> {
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
                var data = fieldValue as? g_2
                var controlValueForSystem: String? = null
                if (data != null) {
                    controlValueForSystem = strikeOutContentForSystemCustom(
                        repository,
                        data.intValue(),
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

    @Throws(ParseException::class)
    private fun getDateValue(ct: String): Date {
        return DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            AppSettings.getInstance().locale
        ).parse(ct)
    }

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

    private fun getQueryStringForDateFilters(
        fieldName: String, dateStr: String
    ): String {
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

    private fun getQueryStringForDecimalInteger(
        jsonKey: String,
        dataList: List<Any>, operator: String, filterOption: String = ""
    ): String {
        var strikeContentQuery = ""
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

}
