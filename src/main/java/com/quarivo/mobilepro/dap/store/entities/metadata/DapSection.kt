package com.quarivo.mobilepro.dap.store.entities.metadata

import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties
import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapSectionProperties

/** A section of a form: dataType "Section", or "Repeater" for a section whose controls repeat in rows. */
data class DapSection(
    var uid: String = "",
    var dataType: String = "Section",
    var controls: ArrayList<DapControl> = arrayListOf(),
    var properties: DapSectionProperties = DapSectionProperties(),
    var systemDefined: Boolean = false
) {
    fun isSystemDefined(): Boolean = systemDefined
}

/** A control of a section; controlType is its widget (TextBox, Numeric, Date, ...), dataType its value's type. */
data class DapControl(
    var uid: String = "",
    var controlType: String = "",
    var dataType: String = "",
    var properties: DapControlProperties = DapControlProperties(),
    var isDeprecated: Boolean = false,
    var modified: Boolean = false
)
