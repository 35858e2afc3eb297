package search

import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import org.koin.core.context.GlobalContext

/** Finds the calendar's action items. */
class CalendarSearchRepository {

    fun getCalendarActionItems(recordUid: String): List<CalendarActionItemEntity> = TODO("#8")

    companion object {
        fun getInstance(): CalendarSearchRepository = GlobalContext.get().get()
    }
}
