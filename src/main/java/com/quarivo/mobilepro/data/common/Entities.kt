package com.quarivo.mobilepro.data.common

/** The signed-in user. */
data class UserEntity(
    var Id: Long? = null,
    var Username: String? = null,
    var Password: String? = null,
    var Roles: ArrayList<String>? = null,
    var Groups: ArrayList<String>? = null,
    var Permissions: Map<String, List<Number>>? = null
)

/** The user's current location. */
data class LocationEntity(var Id: Long? = null, var Name: String? = null)

/** The user's language; Code is a language tag such as "en". */
data class LanguageEntity(var Code: String? = "en")

/** Which form field holds a field of an entity (Audit Acknowledgement, an incident type, ...). */
data class FieldMappings(
    var Id: Long? = null,
    var EntityId: String? = null,
    var EntityName: String? = null,
    var FieldName: String? = null,
    var FormFieldUID: String? = null
)
