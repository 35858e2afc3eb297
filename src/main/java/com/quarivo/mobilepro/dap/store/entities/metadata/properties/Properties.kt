package com.quarivo.mobilepro.dap.store.entities.metadata.properties

/**
 * The typed properties of a form definition, as the form designer stores them: each one a text
 * (its name) and a value. Numbers in a stored form are read as LazilyParsedNumber.
 */
data class StringProperty(var text: String? = null, var value: String? = null)

data class BooleanProperty(var text: String? = null, var value: Boolean = false)

data class NumberProperty(var text: String? = null, var value: Number? = null)

/** A value of any shape: a text, a number, a list of ids, or a formula such as "{uid1} + {uid2}". */
data class AnyProperty(var text: String? = null, var value: Any? = null)

/** The controls that a lookup choice fills in: valueDataSource lists {"Key": controlUid, "Value": column}. */
data class AutoPopulateProperty(var text: String? = null, var value: Boolean = false, var valueDataSource: Any? = null)

data class StringListProperty(var text: String? = null, var value: ArrayList<String>? = null)

data class FilterProperty(var text: String? = null, var value: ArrayList<Value>? = null)

/** One data source filter: the column, the action (Eq, NotEq, Less, Today, Custom, ...) and its values. */
data class Value(
    var dataSourceAction: String = "",
    var dataSourceColumnLabel: String = "",
    var dataSourceColumnName: String = "",
    var dataSourceColumnValue: List<Any> = ArrayList(),
    var dataSourceColumnType: String = ""
)

/**
 * Each default builds a fresh property object, so no two controls share default values.
 */
data class DapControlProperties(
    var label: StringProperty = StringProperty(),
    var visible: BooleanProperty = BooleanProperty(value = true),
    var enabled: BooleanProperty = BooleanProperty(value = true),
    var required: BooleanProperty = BooleanProperty(),
    var mask: BooleanProperty = BooleanProperty(),
    var defaultValue: AnyProperty = AnyProperty(),
    var autopopulate: AutoPopulateProperty = AutoPopulateProperty(),
    var useCustomDataSource: BooleanProperty = BooleanProperty(),
    var dataSource: StringProperty = StringProperty(),
    var dataSourceDisplayField: StringProperty = StringProperty(),
    var dataSourceAdditionalDisplayField: StringProperty = StringProperty(),
    var dataSourceFilter: FilterProperty = FilterProperty(),
    var roundOffDigits: NumberProperty = NumberProperty(),
    var parentControl: StringProperty = StringProperty(),
    var relatedFormUid: StringProperty = StringProperty(),
    var relatedDisplayColumns: StringListProperty = StringListProperty(),
    var relatedSearchColumns: StringListProperty = StringListProperty()
)
