package dates

import com.quarivo.mobilepro.data.base.BaseEntity
import java.util.Date

/** Dates as the store and the server keep them: UTC text. */
object DateStrings {
    fun format(date: Date): String = BaseEntity.getDateFormatWithTimeWithUTC().format(date)

    fun formatDateTime(date: Date): String = format(date)
}
