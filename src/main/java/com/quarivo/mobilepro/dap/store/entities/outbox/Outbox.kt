package com.quarivo.mobilepro.dap.store.entities.outbox

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

enum class BatchStatus { ReadyToUpload, Uploaded, Failed }

enum class OutboxAction { ADD, UPDATE, DELETE }

enum class BinaryOutboxStatus { ReadyToUpload, Uploaded, Failed }

/** One upload: the user's credentials and the entities queued under its uid. */
data class DapOutboxBatch(
    var uid: String = "",
    var userId: Int = 0,
    var locationId: Int = 0,
    var batchStatus: BatchStatus = BatchStatus.ReadyToUpload,
    var uname: String? = null,
    var upass: String? = null,
    var authToken: String? = null,
    var isDapSave: Boolean = false,
    var recordUid: String? = null
)

/** One queued entity: entityJSON is the record as the server takes it. */
data class DapOutboxEntity(
    var uid: String = "",
    var entityType: String = "",
    var action: OutboxAction = OutboxAction.ADD,
    var originalEntityId: String? = null,
    var batchId: String = "",
    var formId: String? = null,
    var locationId: Int = 0,
    var savedBySystem: Boolean = false,
    var entityJSON: String = "",
    var isDapSave: Boolean = false
)

/** A queued file of a record. */
data class DapBinaryOutboxEntity(
    var uuid: String = "",
    var fileUid: String = "",
    var type: String = "",
    var formUid: String = "",
    var notSentUid: String? = null,
    var controlUid: String? = null,
    var fileName: String = "",
    var outboxStatus: BinaryOutboxStatus = BinaryOutboxStatus.ReadyToUpload,
    var outboxAction: OutboxAction = OutboxAction.ADD,
    var userName: String? = null,
    var password: String? = null,
    var apiToken: String? = null,
    var userId: Int = 0,
    var locationId: Long? = null,
    var repeaterUid: String? = null,
    var repeaterRecord: String? = null,
    var repeaterPosition: Int? = null
)

/** What the server answers for an uploaded file: the id it gave the file. */
data class BinaryDapOutboxResponse(val controlUid: String?, val fileUid: String, val fileId: Long)

/** Leaves the record's local-only fields out of the JSON that goes to the server. */
class DapOutboxExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes): Boolean =
        f.declaringClass.simpleName == "DapFormData" && f.name in setOf("isSynced", "userPermissions")

    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
