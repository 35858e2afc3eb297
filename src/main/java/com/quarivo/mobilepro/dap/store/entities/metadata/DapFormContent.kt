package com.quarivo.mobilepro.dap.store.entities.metadata

import com.quarivo.mobilepro.dap.store.entities.metadata.properties.DapControlProperties

/** A form definition: its sections with their controls, and the rules that the form keeps. */
data class DapFormContent(
    var uid: String = "",
    var title: String? = null,
    var sections: ArrayList<DapSection>? = arrayListOf(),
    var userPermissions: UserPermissions? = null,
    var uniqueConfig: UniqueConfig? = null,
    var accessKeys: ArrayList<AccessKey>? = null,
    var navigationControls: ArrayList<NavigationControl>? = null,
    var copyRule: CopyRule? = null,
    var actions: ArrayList<DapAction>? = null
)

/** The controls whose values must be unique among the form's records. */
data class UniqueConfig(var uniqueControls: ArrayList<String>? = null)

/** Shows ("Show") or hides ("Hide") the listed controls to the users it names. */
data class AccessKey(
    var controls: ArrayList<String>? = null,
    var roles: ArrayList<String>? = null,
    var groups: ArrayList<String>? = null,
    var userTypes: ArrayList<String>? = null,
    var customUsers: ArrayList<String>? = null,
    var action: String? = null
)

/** A button of the form's screen, such as "btnSave" or "btnExport" in defaultValue. */
data class NavigationControl(
    var uid: String = "",
    var defaultValue: String? = null,
    var properties: DapControlProperties = DapControlProperties()
)

/**
 * A rule of the form: while the value of controlUid meets operator (Eq, NotEq, Empty, NotEmpty)
 * and value, action (Show, Hide, Enable, Disable, Set) applies to the targets; Set gives them setValue.
 */
data class DapAction(
    var controlUid: String = "",
    var operator: String = "Eq",
    var value: Any? = null,
    var action: String = "Show",
    var targets: ArrayList<String> = arrayListOf(),
    var setValue: Any? = null
)

/** Which sections a copy of a record keeps: action "CopyEverythingExcept" or another action. */
data class CopyRule(var action: String? = null, var sectionId: ArrayList<String>? = null)

/** The section or the control with this uid, searched through every section. */
fun DapFormContent.getControl(uid: String): Any? {
    sections?.forEach { section ->
        if (section.uid == uid) return section
        section.controls.forEach { control -> if (control.uid == uid) return control }
    }
    return null
}
