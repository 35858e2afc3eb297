package com.quarivo.mobilepro.dap.ui.formdata

import androidx.lifecycle.ViewModel
import org.koin.core.component.KoinComponent
import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.Value
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryOutboxStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.DapBinaryOutboxEntity
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import session.LocationSession
import session.PreferenceStore
import java.util.ArrayList
import java.util.UUID

open class FormDataViewModel : ViewModel(), KoinComponent {

	val uid = ""
	private var formDataWithContent: FormDataWithContent? = null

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
				if(modifiedUri.outboxAction == OutboxAction.DELETE) {
					fileRepository.deleteFile(oldFileInfo)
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
						password = if (userInfo.Password != null) PreferenceStore.getInstance().decrypt(
							userInfo.Password,
							"LastPassword"
						) else "",
						apiToken = PreferenceStore.getInstance()
							.getString("auth_token"),
						userId = userInfo.Id?.toInt() ?: 0,
						locationId = LocationSession.getInstance().getLocation()?.Id,
						repeaterUid = oldFileInfo.repeaterUid,
						repeaterRecord = oldFileInfo.repeaterRecord,
						repeaterPosition = oldFileInfo.repeaterPosition
					)
					dapBinaryOutboxDao.insert(dapBinaryOutboxEntity)
				}
			} else {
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
					password = if (userInfo.Password != null) PreferenceStore.getInstance().decrypt(
						userInfo.Password,
						"LastPassword"
					) else "",
					apiToken = PreferenceStore.getInstance()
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

		if(!isSignOfFlow && !resubmitRequired) {
			cleanupTmpFileDirectory()
		}
	}

	internal fun dataSourceFilterQueryConstruction(dataSourceFilterList: ArrayList<Value>?): String {
		var sqlStateFilter = ""
		if (dataSourceFilterList != null) {
			for (i in dataSourceFilterList.indices) {
				var values = ""
				var operator = ""
				val dataSourceColumnName = dataSourceFilterList[i].dataSourceColumnName
				val dataSourceColumnValue = dataSourceFilterList[i].dataSourceColumnValue
				val dataSourceAction = dataSourceFilterList[i].dataSourceAction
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
						if (dataSourceColumnValue.size > 0 && dataSourceColumnValue[0]!!.javaClass.name == "java.lang.String") {
							if (dataSourceColumnName == "IsActive" || dataSourceColumnName == "LocationId" ||
								dataSourceColumnName == "Id"
							) {
								values = dataSourceColumnValue.joinToString(transform = { "$it" })
							} else
								values =
									dataSourceColumnValue.joinToString(transform = { "\"$it\"" })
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
							sqlStateFilter += getQueryStringForDecimalInteger(
								dataSourceColumnName,
								dataSourceColumnValue,
								"==",
								"Eq"
							)
						} else {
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

	private fun findAccessActionsForExportButtonWithUid(controlUid: String): Long {

		return formDataWithContent?.content?.accessKeys?.run {
			var accessKey = -1L

			forEach { key ->
				key.controls?.forEach controlsEach@{ control ->
					if (control == controlUid) {
						if (formDataWithContent?.currentUserHasRoles(key.roles) == true ||
							formDataWithContent?.currentUserHasGroups(key.groups) == true ||
							formDataWithContent?.currentUserHasRecordCreater(key.userTypes) == true ||
							formDataWithContent?.currentUserHasCustomRoles(key.customUsers)
								?.c() == true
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

			return accessKey
		} ?: -1
	}

	private fun getControlValue(value: String): String {
		return if (value.isNotEmpty()) {
			"<strike><font color='#757575'>$value</font></strike>"
		} else {
			""
		}
	}

	internal fun getDataMissingString(): String {
		var label = labels.getLabel("Data Missing")
		if (label != "Data Missing") {
			label = labels.getLabel(label)
		} else {
			label = "Data Missing .."
		}
		return label
	}
}
