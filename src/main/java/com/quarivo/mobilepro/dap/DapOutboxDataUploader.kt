package com.quarivo.mobilepro.dap

/** Sends the queued record batches to the upload server. */
class DapOutboxDataUploader {

    suspend fun upload(): Unit = TODO("#8")
}

/** Sends the queued files to the upload server. */
class DapBinaryOutboxDataUploader {

    suspend fun upload(): Unit = TODO("#8")
}
