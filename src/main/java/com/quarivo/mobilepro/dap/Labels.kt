package com.quarivo.mobilepro.dap

import com.quarivo.mobilepro.dap.store.DapDatabase

/** The app's texts in the user's language, from the store's labels table; a text without a label is shown as it is. */
class Labels(private val database: DapDatabase) {

    fun translate(key: String): String =
        database.readableDatabase.rawQuery("SELECT value FROM labels WHERE key = ?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else key
        }
}
