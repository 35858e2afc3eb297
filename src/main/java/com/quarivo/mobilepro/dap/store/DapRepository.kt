package com.quarivo.mobilepro.dap.store

/** Reads the lookups of the store as the form's controls show them. */
class DapRepository(private val database: DapDatabase) {

    /** The column field of the custom lookup row key of the table type, for a control that auto-populates from it. */
    fun getAutoPopulateValueByKey(key: String, type: String, field: String): String? = getValueForUid(key, type, field)

    /** The column field of the lookup row id of the table type. */
    fun getAutoPopulateValueById(id: Int, type: String, field: String): String? = getValueForPosition(id, type, field)

    /** True while the lookup row with this id is active (its activeField is missing or not 0), so its text is shown as it is. */
    fun isStrikeOutForPosition(id: Int, type: String, activeField: String): Boolean =
        column("lookups", "id", id.toString(), type, activeField).let { it == null || it != "0" }

    fun getValueForPosition(id: Int, type: String, displayField: String): String? =
        column("lookups", "id", id.toString(), type, displayField)

    /** The same for a custom lookup row, found by its uid. */
    fun isStrikeOutForUid(uid: String, type: String, activeField: String): Boolean =
        column("custom_lookups", "uid", uid, type, activeField).let { it == null || it != "0" }

    fun getValueForUid(uid: String, type: String, displayField: String): String? =
        column("custom_lookups", "uid", uid, type, displayField)

    /**
     * The display text of a lookup row, by id (isId) or by custom uid, struck out when the row is
     * inactive; "" when there is no such row.
     */
    fun strikeOutContentForSystemCustom(id: Int, type: String, activeField: String, displayField: String, isId: Boolean, uid: String): String {
        val value = (if (isId) getValueForPosition(id, type, displayField) else getValueForUid(uid, type, displayField)) ?: return ""
        val active = if (isId) isStrikeOutForPosition(id, type, activeField) else isStrikeOutForUid(uid, type, activeField)
        return if (active || value.isEmpty()) value else "<strike><font color='#757575'>$value</font></strike>"
    }

    /** A column of a row; no field names no column. */
    private fun column(table: String, keyColumn: String, key: String, type: String, field: String): String? =
        if (field.isEmpty()) null else database.readableDatabase.rawQuery(
            "SELECT json_extract(data, ?) FROM $table WHERE type = ? AND $keyColumn = ?",
            arrayOf("$.$field", type, key)
        ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }

    // The same reads, under the names that the lookup lists use.
    fun getLookupDisplayValue(id: Int, type: String, displayField: String): String? = getValueForPosition(id, type, displayField)

    fun getLookupIsActive(id: Int, type: String, activeField: String): Boolean = isStrikeOutForPosition(id, type, activeField)

    /** The column field of the custom row with uid value: the value that a dependent list is filtered by. */
    fun findLookupValue(value: String, type: String, field: String): String? = getValueForUid(value, type, field)
}
