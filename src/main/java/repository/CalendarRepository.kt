package repository

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.data.calendar.CalendarActionItemEntity
import org.koin.core.context.GlobalContext

/** The calendar's action items in the store, each linked to a control (ControlUID) of a record (SourceUID). */
class CalendarRepository(private val database: DapDatabase) {

    fun executeStatement(sql: String) {
        database.writableDatabase.execSQL(sql)
    }

    /** Stores the items, in place of the stored ones with the same EntityId. */
    fun insertActionsItemList(items: List<CalendarActionItemEntity>) {
        items.forEach { item ->
            database.writableDatabase.insertWithOnConflict("calendar_action_items", null, ContentValues().apply {
                put("EntityId", item.EntityId)
                put("ControlUID", item.ControlUID)
                put("SourceUID", item.SourceUID)
                put("NewActionItem", item.NewActionItem)
                put("NewDapRecord", item.NewDapRecord)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /** The action items of the record sourceUid. */
    fun findLinkedActionItems(sourceUid: String): List<CalendarActionItemEntity> =
        database.readableDatabase.rawQuery(
            "SELECT EntityId, ControlUID, SourceUID, NewActionItem, NewDapRecord FROM calendar_action_items WHERE SourceUID = ?", arrayOf(sourceUid)
        ).use { cursor ->
            val items = ArrayList<CalendarActionItemEntity>()
            fun flag(column: Int) = if (cursor.isNull(column)) null else cursor.getInt(column) != 0
            while (cursor.moveToNext()) items.add(CalendarActionItemEntity(cursor.getString(0), cursor.getString(1), cursor.getString(2), flag(3), flag(4)))
            items
        }

    companion object {
        fun getInstance(): CalendarRepository = GlobalContext.get().get()
    }
}
