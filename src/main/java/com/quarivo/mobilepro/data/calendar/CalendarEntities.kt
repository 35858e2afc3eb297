package com.quarivo.mobilepro.data.calendar

/** An action item of the calendar, linked to a control (ControlUID) of a record (SourceUID). */
data class CalendarActionItemEntity(
    var EntityId: String? = null,
    var ControlUID: String? = null,
    var SourceUID: String? = null,
    var NewActionItem: Boolean? = null,
    var NewDapRecord: Boolean? = null
)

/** Action items whose record is gone. */
object OrphanActionItemEntity {
    const val clearStatement = "DELETE FROM calendar_action_items WHERE SourceUID NOT IN (SELECT uid FROM form_data)"
}
