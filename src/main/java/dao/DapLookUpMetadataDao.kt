package dao

import com.quarivo.mobilepro.dap.store.DapDatabase

/** The lookup metadata that the server sends, kept as one JSON text. */
data class DapLookUpMetadata(val data: String?)

class DapLookUpMetadataDao(private val database: DapDatabase) {

    fun getLookupsMetaData(): DapLookUpMetadata? = TODO("#5")
}
