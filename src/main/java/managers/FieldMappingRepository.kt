/*
 * Reads and adds entity field mappings in the field_mappings table. Every lookup goes through
 * find, which answers the one matching row with the lowest Id, or null when none matches, and
 * getInstance fetches the instance registered in Koin.
 */
package managers

import android.content.ContentValues
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.data.common.FieldMappings
import org.koin.core.context.GlobalContext

/** The field mappings of the store: which form field holds which field of an entity. */
class FieldMappingRepository(private val database: DapDatabase) {

    /** The first mapping of the entity with this name or id. */
    fun findEntity(entity: String?): FieldMappings? =
        find("EntityName = ? OR EntityId = ?", entity ?: "", entity ?: "")

    /**
     * A null entityId is sent as an empty text, since the query arguments are strings.
     */
    fun getFieldMapping(entityId: String?, fieldName: String): FieldMappings? =
        find("EntityId = ? AND FieldName = ?", entityId ?: "", fieldName)

    fun findById(id: Long): FieldMappings? = find("Id = ?", id.toString())

    fun insert(mapping: FieldMappings) {
        database.writableDatabase.insert("field_mappings", null, ContentValues().apply {
            put("Id", mapping.Id)
            put("EntityId", mapping.EntityId)
            put("EntityName", mapping.EntityName)
            put("FieldName", mapping.FieldName)
            put("FormFieldUID", mapping.FormFieldUID)
        })
    }

    /**
     * The where text must hold one ? for each entry of args; the columns of the SELECT are in the
     * order of the FieldMappings constructor's positional parameters.
     */
    private fun find(where: String, vararg args: String): FieldMappings? =
        database.readableDatabase.rawQuery(
            "SELECT Id, EntityId, EntityName, FieldName, FormFieldUID FROM field_mappings WHERE $where ORDER BY Id LIMIT 1", args
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else FieldMappings(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4))
        }

    /**
     * This needs Koin to be started with a FieldMappingRepository registered.
     */
    companion object {
        fun getInstance(): FieldMappingRepository = GlobalContext.get().get()
    }
}
