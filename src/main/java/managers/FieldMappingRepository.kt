package managers

import com.quarivo.mobilepro.data.common.FieldMappings
import org.koin.core.context.GlobalContext

/** The field mappings of the store: which form field holds which field of an entity. */
class FieldMappingRepository {

    fun findEntity(entity: String?): FieldMappings? = TODO("#3")

    fun getFieldMapping(entityId: String?, fieldName: String): FieldMappings? = TODO("#3")

    fun findById(id: Long): FieldMappings? = TODO("#3")

    companion object {
        fun getInstance(): FieldMappingRepository = GlobalContext.get().get()
    }
}
