package com.quarivo.mobilepro.dap

import android.content.ContentValues
import com.quarivo.mobilepro.dap.store.DapDatabase
import dates.DateStrings
import java.util.Date

/** The events of the app's event log. */
enum class DapLogEvent { DapCloseAndSaveDocument, DapCloseAndAddDocument }

/** The app's event log: what the user did with which record of which form, kept in the store's event_log on flush. */
class Logger(private val database: DapDatabase) {

    private val pending = ArrayList<ContentValues>()

    fun log(event: DapLogEvent, formUid: String, recordUid: String) {
        synchronized(pending) {
            pending.add(ContentValues().apply {
                put("event", event.name)
                put("form_uid", formUid)
                put("record_uid", recordUid)
                put("at", DateStrings.format(Date()))
            })
        }
    }

    fun flush() {
        synchronized(pending) {
            pending.forEach { database.writableDatabase.insert("event_log", null, it) }
            pending.clear()
        }
    }
}
