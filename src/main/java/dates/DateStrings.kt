package dates

import com.quarivo.mobilepro.data.base.BaseEntity
import java.text.ParsePosition
import java.util.Date

/** Dates as the store and the server keep them: UTC text. */
object DateStrings {
    fun format(date: Date): String = BaseEntity.getDateFormatWithTimeWithUTC().format(date)

    fun formatDateTime(date: Date): String = format(date)

    /** A Date control's value as a date: a Date as it is, UTC text read back; null for anything else. */
    fun parse(value: Any?): Date? =
        value as? Date ?: (value as? String)?.let { BaseEntity.getDateFormatWithTimeWithUTC().parse(it, ParsePosition(0)) }
}
