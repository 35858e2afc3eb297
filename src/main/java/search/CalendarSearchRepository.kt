package search

import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import org.koin.core.context.GlobalContext
import repository.CalendarRepository

/** Finds the calendar's action items. */
class CalendarSearchRepository(private val calendarRepository: CalendarRepository) {

    /** The action items of the record. */
    fun getCalendarActionItems(recordUid: String): List<CalendarActionItemEntity> = calendarRepository.findLinkedActionItems(recordUid)

    companion object {
        fun getInstance(): CalendarSearchRepository = GlobalContext.get().get()
    }
}
