package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.entities.metadata.DapControlValue
import com.quarivo.mobilepro.dap.store.entities.metadata.DapDependencyHolder
import com.quarivo.mobilepro.dap.store.entities.metadata.DapLookupHolder

/** The custom lookups of the store: rows keyed by a text uid instead of a numeric id. */
class DapFormCustomLookupDao(private val database: DapDatabase) {

    /** Stores a row (uid, type, data) of a custom lookup table. */
    fun insert(uid: String, type: String, data: String) {
        database.writableDatabase.insertWithOnConflict("custom_lookups", null, ContentValues().apply {
            put("uid", uid)
            put("type", type)
            put("data", data)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getLookups(type: String, displayField: String, addDisplayField: String, filterSql: String, holder: DapDependencyHolder?, dependencyValue: Any?, isFirstLoad: Boolean): ArrayList<DapControlValue> = TODO("#5")

    fun findCustomLookups(type: String, displayField: String, activeOnly: Boolean, filterSql: String, uids: String): List<DapLookupHolder> = TODO("#4")

    fun findCustomLookupsWithAdditional(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String, uids: String): List<DapLookupHolder> = TODO("#4")
}
