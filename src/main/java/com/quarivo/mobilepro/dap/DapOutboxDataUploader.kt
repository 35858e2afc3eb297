package com.quarivo.mobilepro.dap

import com.google.gson.JsonParser
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import com.quarivo.mobilepro.dap.store.entities.outbox.BatchStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryDapOutboxResponse
import com.quarivo.mobilepro.dap.store.entities.outbox.BinaryOutboxStatus
import com.quarivo.mobilepro.dap.store.entities.outbox.OutboxAction
import dao.DapBinaryOutboxDao
import dao.DapOutboxDao
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Sends the queued record batches to the upload server (DapConfig.serverUrl): POST /outbox with
 * the batch and its entities as JSON. A batch that the server accepts is marked Uploaded; one it
 * cannot be sent, stays queued for the next upload.
 */
class DapOutboxDataUploader(private val config: DapConfig, private val outboxDao: DapOutboxDao) {

    suspend fun upload() = withContext(Dispatchers.IO) {
        outboxDao.getBatches(BatchStatus.ReadyToUpload).forEach { batch ->
            val body = dapGson.toJson(mapOf("batch" to batch, "entities" to outboxDao.getEntities(batch.uid)))
            if (post(config, "/outbox", body.toByteArray(), "application/json", batch.authToken) != null) {
                outboxDao.setBatchStatus(batch, BatchStatus.Uploaded)
            }
        }
    }
}

/**
 * Sends the queued files to the upload server: POST /files with the file's bytes (none for a
 * deletion) and its description in the query. Answers the ids that the server gave the files.
 */
class DapBinaryOutboxDataUploader(
    private val config: DapConfig,
    private val binaryOutboxDao: DapBinaryOutboxDao,
    private val fileRepository: FileRepository
) {

    suspend fun upload(): List<BinaryDapOutboxResponse> = withContext(Dispatchers.IO) {
        binaryOutboxDao.getEntities(BinaryOutboxStatus.ReadyToUpload).mapNotNull { entity ->
            val query = mapOf(
                "uuid" to entity.uuid, "fileUid" to entity.fileUid, "formUid" to entity.formUid, "controlUid" to (entity.controlUid ?: ""),
                "fileName" to entity.fileName, "action" to entity.outboxAction.name
            ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            val file = fileRepository.fileOf(DapFileInfo(entity.fileUid, type = entity.type))
            val bytes = if (entity.outboxAction == OutboxAction.DELETE || !file.exists()) ByteArray(0) else file.readBytes()
            val answer = post(config, "/files?$query", bytes, "application/octet-stream", entity.apiToken) ?: return@mapNotNull null
            binaryOutboxDao.setStatus(entity, BinaryOutboxStatus.Uploaded)
            BinaryDapOutboxResponse(entity.controlUid, entity.fileUid, JsonParser.parseString(answer).asJsonObject.get("fileId").asLong)
        }
    }
}

/** The server's answer to a POST, or null when it could not be had. */
private fun post(config: DapConfig, path: String, body: ByteArray, contentType: String, token: String?): String? = try {
    val connection = URL(config.serverUrl + path).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", contentType)
    token?.let { connection.setRequestProperty("Authorization", it) }
    connection.outputStream.use { it.write(body) }
    if (connection.responseCode == 200) connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
} catch (e: IOException) {
    Timber.w(e, "Upload to %s failed", config.serverUrl)
    null
}
