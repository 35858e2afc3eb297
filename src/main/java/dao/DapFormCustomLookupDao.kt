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

    /**
     * The rows of the custom table type as values: each row's uid with its display text ("text - sub-text"
     * with an additional display field). With a dependency, only the rows whose dataSourceField
     * holds dependencyValue; on the first load, only the active rows.
     */
    fun getLookups(type: String, displayField: String, addDisplayField: String, filterSql: String, holder: DapDependencyHolder?, dependencyValue: Any?, isFirstLoad: Boolean): ArrayList<DapControlValue> {
        val dependency = if (holder != null) " AND json_extract(data, ?) = ?" else ""
        val args = if (holder != null) listOf("$.${holder.dataSourceField}", dependencyValue?.toString() ?: "") else emptyList()
        return lookupHolders(database, "custom_lookups", "uid", type, displayField, addDisplayField, isFirstLoad, dependency + filterSql, true, args)
            .mapTo(ArrayList()) { row ->
                DapControlValue(row.uid ?: "", if (row.displaySubValue.isNullOrEmpty()) row.displayValue else "${row.displayValue} - ${row.displaySubValue}")
            }
    }

    /** The custom rows whose uids are listed in uids ("a" ,"b", as the view model writes them), by their display field. */
    fun findCustomLookups(type: String, displayField: String, activeOnly: Boolean, filterSql: String, uids: String): List<DapLookupHolder> =
        findCustomLookupsWithAdditional(type, displayField, "", activeOnly, filterSql, uids)

    fun findCustomLookupsWithAdditional(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String, uids: String): List<DapLookupHolder> {
        val keys = uids.split(",").map { it.trim().removeSurrounding("\"") }.filter { it.isNotEmpty() }
        if (keys.isEmpty()) return emptyList()
        val inList = " AND uid IN (${keys.joinToString(",") { "?" }})"
        return lookupHolders(database, "custom_lookups", "uid", type, displayField, addDisplayField, activeOnly, inList + filterSql, true, keys)
    }
}
