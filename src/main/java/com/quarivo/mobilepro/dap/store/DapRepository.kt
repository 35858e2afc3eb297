package com.quarivo.mobilepro.dap.store

/** Reads the lookups of the store as the form's controls show them. */
class DapRepository(private val database: DapDatabase) {

    fun getAutoPopulateValueByKey(key: String, formUid: String, controlUid: String): String? = TODO("#4")

    fun getAutoPopulateValueById(id: Int, formUid: String, controlUid: String): String? = TODO("#4")

    fun isStrikeOutForPosition(id: Int, type: String, activeField: String): Boolean = TODO("#5")

    fun getValueForPosition(id: Int, type: String, displayField: String): String? = TODO("#5")

    fun isStrikeOutForUid(uid: String, type: String, activeField: String): Boolean = TODO("#5")

    fun getValueForUid(uid: String, type: String, displayField: String): String? = TODO("#5")

    fun strikeOutContentForSystemCustom(id: Int, type: String, activeField: String, displayField: String, isId: Boolean, uid: String): String? = TODO("#5")

    fun getLookupDisplayValue(id: Int, type: String, displayField: String): String? = TODO("#5")

    fun getLookupIsActive(id: Int, type: String, activeField: String): Boolean = TODO("#5")

    fun findLookupValue(value: String, type: String, field: String): String? = TODO("#5")
}
