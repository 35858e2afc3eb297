package com.quarivo.mobilepro.dap.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.ToNumberPolicy
import dates.DateStrings
import java.util.Date

/** The JSON reader and writer of the store: numbers in untyped values are read as LazilyParsedNumber, dates written as UTC text. */
val dapGson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
    .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(DateStrings.format(date)) }).create()

/** The entities, kept as JSON in the first column, of the rows that the query with one argument selects. */
fun <T> DapDatabase.readJson(sql: String, arg: String, type: Class<T>): List<T> =
    readableDatabase.rawQuery(sql, arrayOf(arg)).use { cursor ->
        val rows = ArrayList<T>()
        while (cursor.moveToNext()) rows.add(dapGson.fromJson(cursor.getString(0), type))
        rows
    }

/**
 * The app's local SQLite store. Forms, records and lookups are kept as JSON in a data column, so
 * that lookup filters can read their columns with json_extract(data, '$.Col').
 */
class DapDatabase(context: Context, name: String? = "dap.db") : SQLiteOpenHelper(context, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        listOf(
            "CREATE TABLE form_content (uid TEXT PRIMARY KEY, data TEXT NOT NULL)",
            "CREATE TABLE form_data (uid TEXT PRIMARY KEY, form_uid TEXT, source_uid TEXT, data TEXT NOT NULL)",
            "CREATE TABLE labels (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            "CREATE TABLE lookups (id INTEGER NOT NULL, type TEXT NOT NULL, data TEXT NOT NULL, PRIMARY KEY (type, id))",
            "CREATE TABLE custom_lookups (uid TEXT NOT NULL, type TEXT NOT NULL, data TEXT NOT NULL, PRIMARY KEY (type, uid))",
            "CREATE TABLE lookup_metadata (data TEXT)",
            "CREATE TABLE outbox_batch (uid TEXT PRIMARY KEY, status TEXT NOT NULL, data TEXT NOT NULL)",
            "CREATE TABLE outbox_entity (uid TEXT PRIMARY KEY, batch_id TEXT NOT NULL, data TEXT NOT NULL)",
            "CREATE TABLE binary_outbox (uuid TEXT PRIMARY KEY, status TEXT NOT NULL, data TEXT NOT NULL)",
            "CREATE TABLE event_log (event TEXT NOT NULL, form_uid TEXT, record_uid TEXT, at TEXT NOT NULL)",
            "CREATE TABLE calendar_action_items (EntityId TEXT PRIMARY KEY, ControlUID TEXT, SourceUID TEXT, NewActionItem INTEGER, NewDapRecord INTEGER)",
            "CREATE TABLE field_mappings (Id INTEGER PRIMARY KEY, EntityId TEXT, EntityName TEXT, FieldName TEXT, FormFieldUID TEXT)"
        ).forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
