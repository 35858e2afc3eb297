package session

import com.quarivo.mobilepro.data.common.LocationEntity
import org.koin.core.context.GlobalContext

/** The location the user works at in this session. */
class LocationSession {

    fun getLocation(): LocationEntity? = GlobalContext.get().getOrNull()

    companion object {
        fun getInstance(): LocationSession = GlobalContext.get().get()
    }
}
