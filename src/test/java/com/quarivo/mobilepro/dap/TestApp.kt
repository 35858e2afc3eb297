package com.quarivo.mobilepro.dap

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData
import com.quarivo.mobilepro.dap.ui.formdata.FormDataActivity
import dao.DapFormContentDao
import dao.DapFormDataDao
import java.io.File
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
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
    val intent = Intent(RuntimeEnvironment.getApplication(), FormDataActivity::class.java)
        .putExtra(FormDataActivity.EXTRA_FORM_UID, formUid)
        .putExtra(FormDataActivity.EXTRA_DATA_UID, dataUid)
    val activity = Robolectric.buildActivity(FormDataActivity::class.java, intent).setup().get()
    waitFor { activity.lines.childCount > 0 }
    return (0 until activity.lines.childCount).map { (activity.lines.getChildAt(it) as TextView).text.toString() }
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
