package formatting

/** A Time control's value, minutes after midnight, as "HH:mm". */
class TimeLabelFormatter(private val minutes: Int) {
    fun format(): String = String.format("%02d:%02d", minutes / 60, minutes % 60)
}
