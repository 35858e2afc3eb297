package dao

import android.content.ContentValues
import com.quarivo.mobilepro.dap.store.DapDatabase

/** The lookup metadata that the server sends, kept as one JSON text. */
data class DapLookUpMetadata(val data: String?)

class DapLookUpMetadataDao(private val database: DapDatabase) {

    fun getLookupsMetaData(): DapLookUpMetadata? =
        database.readableDatabase.rawQuery("SELECT data FROM lookup_metadata LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) DapLookUpMetadata(cursor.getString(0)) else null
        }

    /** Keeps the metadata in place of the one stored. */
    fun save(metadata: DapLookUpMetadata) {
        database.writableDatabase.delete("lookup_metadata", null, null)
        database.writableDatabase.insert("lookup_metadata", null, ContentValues().apply { put("data", metadata.data) })
    }
}
