package utils

import com.quarivo.mobilepro.data.common.LanguageEntity
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The labels that the form screen shows for dates and numbers. */
object DateLabelFormatter {

    /** Today's and yesterday's dates get the given words; other dates their medium form in the user's language. */
    fun format(date: Date?, language: LanguageEntity, today: String, yesterday: String): String? {
        date ?: return null
        val day = Calendar.getInstance().apply { time = date }
        val now = Calendar.getInstance()
        fun sameDay(other: Calendar) = other.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
            other.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
        if (sameDay(now)) return today
        if (sameDay(now.apply { add(Calendar.DAY_OF_YEAR, -1) })) return yesterday
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(language.Code ?: "en")).format(date)
    }

    fun roundValue(value: Double, digits: Int): Double =
        BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toDouble()

    /** A number without a trailing ".0". */
    fun formatNumber(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    /** A decimal text rounded to two digits. */
    fun roundOff(value: String): String = formatNumber(roundValue(value.toDouble(), 2))
}
