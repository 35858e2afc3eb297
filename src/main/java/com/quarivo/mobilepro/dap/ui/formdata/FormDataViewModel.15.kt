package com.quarivo.mobilepro.dap.ui.formdata

import component.ViewModelOwner
import numbers.IntegerValue
import formatting.TimeLabelFormatter
import formatting.format
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import com.quarivo.mobilepro.data.common.UserEntity
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import java.lang.reflect.Type
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FormDataViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel(), ViewModelOwner {

    /**
     * The "uid" entry must be present in the saved state, because construction fails when it is
     * absent.
     */
    val uid = savedStateHandle.get<String>("uid")!!

    var title: String? = null
        private set

    /**
     * The user data is read on first access only, and later changes are not picked up.
     */
    val userInfo: UserEntity by lazy { UserPreference.getUserData() }

    /**
     * Nothing is posted when no "Users" lookup row or "FullName" exists, so observers then keep
     * the initial null.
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

    @Suppress("DuplicatedCode")
    suspend fun getStringValue(control: DapControl?, value: Any?): String? {
        var label: String? = null
        val dataSource = control?.properties?.dataSource?.getValue() ?: ""
        val displayField = control?.properties?.dataSourceDisplayField?.getValue() ?: ""
        val isCustom = control?.properties?.useCustomDataSource?.getValue() ?: false
        // A null control falls to the else branch, which yields value.toString().
        when (control?.controlType) {
            "TextBox", "TextArea" -> {
                label = value as? String
            }
            "Numeric" -> {
                label = roundOffValueByConfiguration(control, value)
            }
            "Date" -> {
                label = (value as? Date).format(language, labels.translate("Today"), labels.translate("Yesterday"))
            }
            "Time" -> {
                label = (value as? IntegerValue)?.let {
                    TimeLabelFormatter(it.toInt()).format()
                }
            }
            "Toggle" -> {
                // Produces "Label: Yes" when the value is true and "Label: No" for false, null or
                // non-Boolean values.
                label = control.properties!!.label!!.getValue()?.let { labels.translate(it)} + ": " + if (value as? Boolean == true) labels.translate("Yes") else labels.translate("No")
            }
            "DropDownList", "SingleAutoComplete" -> {
                if (isCustom) {
                    // Custom data sources are keyed by string, so non-string values return null.
                    val stringValue = value as? String ?: return label
                    label = repository.strikeOutContentForSystemCustom(
                        0, dataSource,"IsActive", displayField, false, stringValue
                    )
                } else {
                    (value as? IntegerValue)?.let {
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
                // Lists start from an empty label, not null, and entries are joined with ", ", so
                // ids resolving to "A" and "B" give "A, B".
                label = ""
                (value as? ArrayList<*>)?.forEachIndexed { index, translatedValue ->
                    if (isCustom) {
                        if (translatedValue is String) {
                            (repository.strikeOutContentForSystemCustom(0,
                                    dataSource,"IsActive", displayField, false, translatedValue) as String).let {
                                label += (if (index == 0) it else ", $it")
                            }
                        }
                    } else {
                        val id = when (translatedValue) {
                            is IntegerValue -> translatedValue.toInt()
                            is Int -> translatedValue
                            else -> null
                        }
                        id?.let {
                            (repository.strikeOutContentForSystemCustom(
                                it, dataSource,"IsActive", displayField, true, "") as String).let {
                                label += (if (index == 0) it else ", $it")
                            }
                        }
                    }
                }
            }
            "FileUpload" -> {
                (value as? ArrayList<*>)?.let {
                    // Three attached files give "File Upload : 3", using the translated prefix.
                    label = labels.translate("File Upload") + " : ${it.size}"
                }
            }
            else -> {
                label = value?.toString()
            }
        }
        return label
    }

    fun getUsesPermissionByFormUid(formUid: String, onResult: (result: Int) -> Unit) {
        // This scope is separate from viewModelScope, so clearing the ViewModel does not cancel
        // the read. The callback always runs on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val formContent = dapFormContentDao.getFormContentByUid(formUid)
            CoroutineScope(Dispatchers.Main).launch {
                notifyUsesPermission(onResult, formContent)
            }
        }
    }
}
