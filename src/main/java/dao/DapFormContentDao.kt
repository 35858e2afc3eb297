package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.readJson
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent

/** The form definitions of the store, by form uid. */
class DapFormContentDao(private val database: DapDatabase) {

    fun save(content: DapFormContent) {
        database.writableDatabase.insertWithOnConflict("form_content", null, ContentValues().apply {
            put("uid", content.uid)
            put("data", dapGson.toJson(content))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Each call reads a fresh copy, so changes to one copy reach the store only through save. */
    fun getFormContentByUid(uid: String): DapFormContent? =
        readContent("SELECT data FROM form_content WHERE uid = ?", uid)

    // The same read, under the other names that its callers use.
    fun getContent(uid: String) = getFormContentByUid(uid)
    fun getFormContent(uid: String) = getFormContentByUid(uid)
    fun getByFormUid(uid: String) = getFormContentByUid(uid)
    fun getDapFormContent(uid: String) = getFormContentByUid(uid)
    fun getByUid(uid: String) = getFormContentByUid(uid)

    /** The form of the record with this uid. */
    fun getByDataUid(dataUid: String): DapFormContent? =
        readContent("SELECT c.data FROM form_content c JOIN form_data d ON d.form_uid = c.uid WHERE d.uid = ?", dataUid)

    private fun readContent(sql: String, arg: String): DapFormContent? = database.readJson(sql, arg, DapFormContent::class.java).firstOrNull()
}
