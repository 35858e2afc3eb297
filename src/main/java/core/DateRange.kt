package core

import java.util.Calendar
import java.util.Date

/**
 * A range of dates named by a code, as the data source filters use them: 1007 today, 1005 this
 * week, 1003 this month, 1109 this year, 1001 last month, 1104 last year, 1002/1101 the last 30/60
 * days, 1105/1106 the next 30/60 days, 1102/1103 the last 3/6 months, 1107/1108 the next 3/6
 * months. A range runs from the start of its first day to the end of its last day.
 */
class DateRange {
    var startDate: Date = Date()
        private set
    var endDate: Date = Date()
        private set

    fun setRange(code: String) {
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        when (code) {
            "1005" -> { start.set(Calendar.DAY_OF_WEEK, start.firstDayOfWeek); end.time = start.time; end.add(Calendar.DAY_OF_YEAR, 6) }
            "1003" -> { start.set(Calendar.DAY_OF_MONTH, 1); end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH)) }
            "1109" -> { start.set(Calendar.DAY_OF_YEAR, 1); end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR)) }
            "1001" -> {
                start.add(Calendar.MONTH, -1); start.set(Calendar.DAY_OF_MONTH, 1)
                end.time = start.time; end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH))
            }
            "1104" -> {
                start.add(Calendar.YEAR, -1); start.set(Calendar.DAY_OF_YEAR, 1)
                end.time = start.time; end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR))
            }
            "1002" -> start.add(Calendar.DAY_OF_YEAR, -30)
            "1101" -> start.add(Calendar.DAY_OF_YEAR, -60)
            "1105" -> end.add(Calendar.DAY_OF_YEAR, 30)
            "1106" -> end.add(Calendar.DAY_OF_YEAR, 60)
            "1102" -> start.add(Calendar.MONTH, -3)
            "1103" -> start.add(Calendar.MONTH, -6)
            "1107" -> end.add(Calendar.MONTH, 3)
            "1108" -> end.add(Calendar.MONTH, 6)
        }
        startDate = start.apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.time
        endDate = end.apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59) }.time
    }
}
