package com.quarivo.mobilepro.dap

import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo

/** The files, pictures and sound records of the records, in the app's storage. */
class FileRepository {

    fun copyFile(fileInfo: DapFileInfo, sourcePath: String): Unit = TODO("#6")

    fun saveFile(fileInfo: DapFileInfo, sourcePath: String): Unit = TODO("#6")

    fun saveFileInfo(fileInfo: DapFileInfo): Unit = TODO("#6")

    fun deleteFile(fileInfo: DapFileInfo): Unit = TODO("#8")

    fun updateFileId(fileInfo: DapFileInfo, fileId: String): Unit = TODO("#8")

    fun cleanupTmpFiles(): Unit = TODO("#6")
}
