package core

import java.util.Date

/** A range of dates named by a code (1007 today, 1005 this week, ...), as the data source filters use them. */
class DateRange {
    var startDate: Date = Date()
        private set
    var endDate: Date = Date()
        private set

    fun setRange(code: String): Unit = TODO("#5")
}
