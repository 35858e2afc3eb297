/*
 * Holds one section's settings as typed property objects; each field defaults to its own newly
 * constructed property, so no arguments are required.
 */
package com.quarivo.mobilepro.dap.store.entities.metadata.properties

/**
 * As a data class it compares by field values, and copy() shares the same property objects rather
 * than duplicating them.
 */
data class DapSectionProperties(
    var title: StringProperty = StringProperty(),
    var visible: BooleanProperty = BooleanProperty(),
    var collapsed: BooleanProperty = BooleanProperty(),
    var collapsible: BooleanProperty = BooleanProperty(),
    var RepeaterCollapsed: BooleanProperty = BooleanProperty(),
    var maxNumOfRepetitions: NumberProperty = NumberProperty()
)
