package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.entities.metadata.DapLookupHolder

/** A row of a lookup table of the store: type names the table, data holds its columns as JSON. */
data class DapLookupRow(val id: Int, val type: String, val data: String)

/**
 * The system lookups of the store. Every query takes the extra filter SQL that the form's data
 * source filters build (" and (json_extract(data, '$.Col') ...)") as it is given.
 */
class DapFormLookupDao(private val database: DapDatabase) {

    fun fetchLookups(type: String, displayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> = TODO("#5")

    fun fetchLookupsUnsorted(type: String, displayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> = TODO("#5")

    fun fetchLookupsWithAdd(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> = TODO("#5")

    // The same queries, under the other names that their callers use.
    fun findLookups(type: String, displayField: String, activeOnly: Boolean, filterSql: String) = fetchLookups(type, displayField, activeOnly, filterSql)
    fun findLookupsWithAdditional(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String) =
        fetchLookupsWithAdd(type, displayField, addDisplayField, activeOnly, filterSql)

    fun fetchLookupsUnsortedWithAdd(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> = TODO("#5")

    fun findDataSourceValue(id: Int, type: String, field: String): String? = TODO("#5")

    fun findLookupsByDataSource(type: String, displayField: String, dataSourceField: String, value: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> = TODO("#5")

    fun findLookupsByDataSourceWithAdd(type: String, displayField: String, addDisplayField: String, dataSourceField: String, value: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> = TODO("#5")

    fun getLookupById(id: Int, type: String): DapLookupRow? =
        database.readableDatabase.rawQuery("SELECT data FROM lookups WHERE type = ? AND id = ?", arrayOf(type, id.toString())).use { cursor ->
            if (cursor.moveToFirst()) DapLookupRow(id, type, cursor.getString(0)) else null
        }

    fun insert(row: DapLookupRow) {
        database.writableDatabase.insertWithOnConflict("lookups", null, ContentValues().apply {
            put("id", row.id)
            put("type", row.type)
            put("data", row.data)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
