package com.quarivo.mobilepro.dap

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControl
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.store.entities.metadata.DapSection
import com.quarivo.mobilepro.dap.store.entities.metadata.UserPermissions
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.StringProperty
import com.quarivo.mobilepro.dap.ui.formdata.FormDataActivity
import com.quarivo.mobilepro.dap.ui.formdata.FormDataViewModel
import dao.DapFormContentDao
import dao.DapFormDataDao
import java.io.File
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Puts a form and a record, read from JSON files, into the started app's store through its own DAOs. */
fun storeForm(formFile: String = "examples/form.json", recordFile: String = "examples/record.json"): Pair<DapFormContent, DapFormData> {
    val content = dapGson.fromJson(File(formFile).readText(), DapFormContent::class.java)
    val record = dapGson.fromJson(File(recordFile).readText(), DapFormData::class.java)
    GlobalContext.get().get<DapFormContentDao>().save(content)
    GlobalContext.get().get<DapFormDataDao>().save(record)
    return content to record
}

/** Launches the launcher activity on a record and answers the lines of its screen once the cells are shown. */
fun launchAndRead(formUid: String, dataUid: String): List<String> {
    val activity = launch(formUid, dataUid)
    return (0 until activity.lines.childCount).map { (activity.lines.getChildAt(it) as TextView).text.toString() }
}

/** Launches the launcher activity on a record, once its cells are shown. */
fun launch(formUid: String, dataUid: String): FormDataActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), FormDataActivity::class.java)
        .putExtra(FormDataActivity.EXTRA_FORM_UID, formUid)
        .putExtra(FormDataActivity.EXTRA_DATA_UID, dataUid)
    val activity = Robolectric.buildActivity(FormDataActivity::class.java, intent).setup().get()
    waitFor { activity.lines.childCount > 0 }
    return activity
}

/** The launcher's own view model. */
fun FormDataActivity.model(): FormDataViewModel = ViewModelProvider(this)[FormDataViewModel::class.java]

/** The first value the LiveData gets. */
fun <T> LiveData<T>.await(): T {
    var result: Any? = NONE
    observeForever { if (result === NONE) result = it }
    waitFor { result !== NONE }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

private val NONE = Any()

/** Sets a session value of the app's preferences, such as "CurrentUser". */
fun setPreference(key: String, value: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("dap_preferences", Context.MODE_PRIVATE).edit().putString(key, value).commit()
}

/** Runs the main looper until the condition holds, for five seconds at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** A control of a test form; configure sets its properties. */
fun control(uid: String, controlType: String, dataType: String = "String", configure: DapControlProperties.() -> Unit = {}) =
    DapControl(uid, controlType, dataType, DapControlProperties(label = StringProperty(value = uid)).apply(configure))

fun section(uid: String, vararg controls: DapControl, dataType: String = "Section") =
    DapSection(uid, dataType, arrayListOf(*controls))

fun form(uid: String, vararg sections: DapSection) =
    DapFormContent(uid, "Form $uid", arrayListOf(*sections), UserPermissions(canCreateData = true))

/** Stores a form and records through the app's DAOs. */
fun store(content: DapFormContent, vararg records: DapFormData) {
    GlobalContext.get().get<DapFormContentDao>().save(content)
    records.forEach { GlobalContext.get().get<DapFormDataDao>().save(it) }
}

fun record(uid: String, formUid: String, vararg values: Pair<String, Any?>) =
    DapFormData(uid, formUid, values = ArrayList(values.map { DapControlValue(it.first, it.second) }))
