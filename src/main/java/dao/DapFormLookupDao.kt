package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.entities.metadata.DapLookupHolder

/**
 * The rows of a lookup table as holders: key column id (a number) or uid (a text), the display
 * field and the additional one, and whether the row is active (IsActive missing or not 0).
 * extraSql is appended to the query as it is given.
 */
internal fun lookupHolders(
    database: DapDatabase, table: String, keyColumn: String, type: String, displayField: String, addDisplayField: String,
    activeOnly: Boolean, extraSql: String, sorted: Boolean, args: List<String>
): List<DapLookupHolder> {
    val active = "(json_extract(data, '$.IsActive') IS NULL OR json_extract(data, '$.IsActive') != 0)"
    val subValue = if (addDisplayField.isEmpty()) "NULL" else "json_extract(data, ?)"
    val sql = "SELECT $keyColumn, json_extract(data, ?), $subValue, $active FROM $table WHERE type = ?" +
        (if (activeOnly) " AND $active" else "") + extraSql + (if (sorted) " ORDER BY 2" else " ORDER BY rowid")
    val fields = listOf("$.$displayField") + (if (addDisplayField.isEmpty()) emptyList() else listOf("$.$addDisplayField"))
    return database.readableDatabase.rawQuery(sql, (fields + type + args).toTypedArray()).use { cursor ->
        val rows = ArrayList<DapLookupHolder>()
        while (cursor.moveToNext()) {
            val isActive = if (cursor.getInt(3) != 0) 1 else 0
            rows.add(
                if (keyColumn == "id") DapLookupHolder(cursor.getInt(0), cursor.getString(1), cursor.getString(2), isActive)
                else DapLookupHolder(0, cursor.getString(1), cursor.getString(2), isActive, cursor.getString(0))
            )
        }
        rows
    }
}

/** A row of a lookup table of the store: type names the table, data holds its columns as JSON. */
data class DapLookupRow(val id: Int, val type: String, val data: String)

/**
 * The system lookups of the store. Every query takes the extra filter SQL that the form's data
 * source filters build (" and (json_extract(data, '$.Col') ...)") as it is given.
 */
class DapFormLookupDao(private val database: DapDatabase) {

    /** The rows of the table type, by their display field; activeOnly leaves the inactive ones out. */
    fun fetchLookups(type: String, displayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> =
        query(type, displayField, "", activeOnly, filterSql, true)

    /** The same in the table's own order. */
    fun fetchLookupsUnsorted(type: String, displayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> =
        query(type, displayField, "", activeOnly, filterSql, false)

    /** The rows with a second display field as their sub-value. */
    fun fetchLookupsWithAdd(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> =
        query(type, displayField, addDisplayField, activeOnly, filterSql, true)

    // The same queries, under the other names that their callers use.
    fun findLookups(type: String, displayField: String, activeOnly: Boolean, filterSql: String) = fetchLookups(type, displayField, activeOnly, filterSql)
    fun findLookupsWithAdditional(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String) =
        fetchLookupsWithAdd(type, displayField, addDisplayField, activeOnly, filterSql)

    fun fetchLookupsUnsortedWithAdd(type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> =
        query(type, displayField, addDisplayField, activeOnly, filterSql, false)

    /** The column field of the row id of the table type: the value that a dependent list is filtered by. */
    fun findDataSourceValue(id: Int, type: String, field: String): String? =
        database.readableDatabase.rawQuery("SELECT json_extract(data, ?) FROM lookups WHERE type = ? AND id = ?", arrayOf("$.$field", type, id.toString()))
            .use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }

    /** The rows of the table type whose column dataSourceField holds value. */
    fun findLookupsByDataSource(type: String, displayField: String, dataSourceField: String, value: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> =
        query(type, displayField, "", activeOnly, filterSql, true, " AND json_extract(data, ?) = ?", "$.$dataSourceField", value)

    fun findLookupsByDataSourceWithAdd(type: String, displayField: String, addDisplayField: String, dataSourceField: String, value: String, activeOnly: Boolean, filterSql: String): List<DapLookupHolder> =
        query(type, displayField, addDisplayField, activeOnly, filterSql, true, " AND json_extract(data, ?) = ?", "$.$dataSourceField", value)

    fun getLookupById(id: Int, type: String): DapLookupRow? =
        database.readableDatabase.rawQuery("SELECT data FROM lookups WHERE type = ? AND id = ?", arrayOf(type, id.toString())).use { cursor ->
            if (cursor.moveToFirst()) DapLookupRow(id, type, cursor.getString(0)) else null
        }

    private fun query(
        type: String, displayField: String, addDisplayField: String, activeOnly: Boolean, filterSql: String, sorted: Boolean,
        where: String = "", vararg whereArgs: String
    ): List<DapLookupHolder> =
        lookupHolders(database, "lookups", "id", type, displayField, addDisplayField, activeOnly, where + filterSql, sorted, whereArgs.toList())

    fun insert(row: DapLookupRow) {
        database.writableDatabase.insertWithOnConflict("lookups", null, ContentValues().apply {
            put("id", row.id)
            put("type", row.type)
            put("data", row.data)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
