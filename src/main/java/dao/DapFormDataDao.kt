package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.readJson
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormData

/** The records of the store, by record uid. */
class DapFormDataDao(private val database: DapDatabase) {

    /** Stores the record, replacing the stored one with the same uid. */
    fun save(data: DapFormData) {
        database.writableDatabase.insertWithOnConflict("form_data", null, rowOf(data), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Writes the record over the stored one with the same uid; a record that is not stored stays out. */
    fun updateFormData(data: DapFormData) {
        database.writableDatabase.update("form_data", rowOf(data), "uid = ?", arrayOf(data.uid))
    }

    fun delete(uid: String) {
        database.writableDatabase.delete("form_data", "uid = ?", arrayOf(uid))
    }

    fun getFormDataByUid(uid: String): DapFormData? = readData("SELECT data FROM form_data WHERE uid = ?", uid)

    // The same read, under the other names that its callers use.
    fun getFormData(uid: String) = getFormDataByUid(uid)
    fun getDapFormData(uid: String) = getFormDataByUid(uid)
    fun getByUid(uid: String) = getFormDataByUid(uid)

    fun getBySourceUid(sourceUid: String): DapFormData? = readData("SELECT data FROM form_data WHERE source_uid = ?", sourceUid)

    fun queryBySourceUid(sourceUid: String) = getBySourceUid(sourceUid)

    /** A deep copy, so that edits to it leave the given record as it is. */
    fun copyFormData(data: DapFormData): DapFormData = dapGson.fromJson(dapGson.toJson(data), DapFormData::class.java)

    // The same copy, under the other names that its callers use.
    fun cloneFormData(data: DapFormData) = copyFormData(data)
    fun duplicate(data: DapFormData) = copyFormData(data)
    fun refresh(data: DapFormData) = copyFormData(data)

    private fun rowOf(data: DapFormData) = ContentValues().apply {
        put("uid", data.uid)
        put("form_uid", data.formUid)
        put("source_uid", data.sourceUid)
        put("data", dapGson.toJson(data))
    }

    private fun readData(sql: String, arg: String): DapFormData? = database.readJson(sql, arg, DapFormData::class.java).firstOrNull()
}
