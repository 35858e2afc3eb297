package repository

import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import org.koin.core.context.GlobalContext

/** The calendar's action items in the store. */
class CalendarRepository {

    fun executeStatement(sql: String): Unit = TODO("#8")

    fun insertActionsItemList(items: List<CalendarActionItemEntity>): Unit = TODO("#8")

    fun findLinkedActionItems(recordUid: String): List<CalendarActionItemEntity> = TODO("#7")

    companion object {
        fun getInstance(): CalendarRepository = GlobalContext.get().get()
    }
}
