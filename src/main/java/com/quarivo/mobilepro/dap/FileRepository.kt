package com.quarivo.mobilepro.dap

import android.app.Application
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFileInfo
import java.io.File

/**
 * The files, pictures and sound records of the records, in the app's storage: each one under its
 * uid and type in the files folder "dap_files". Pictures and records are first made in the
 * temporary folder (tmpDirectory), which cleanupTmpFiles empties.
 */
class FileRepository(application: Application) {

    val directory = File(application.filesDir, "dap_files").apply { mkdirs() }

    val tmpDirectory = File(application.cacheDir, "dap_tmp").apply { mkdirs() }

    fun fileOf(fileInfo: DapFileInfo) = File(directory, fileInfo.uid + (fileInfo.type ?: ""))

    /** Copies the file at sourcePath to the file's place. */
    fun copyFile(fileInfo: DapFileInfo, sourcePath: String) {
        File(sourcePath).copyTo(fileOf(fileInfo), overwrite = true)
    }

    // The same copy, under the name its callers use for pictures.
    fun saveFile(fileInfo: DapFileInfo, sourcePath: String) = copyFile(fileInfo, sourcePath)

    /** Keeps the file's information beside its place, for a sound record that is written there afterwards. */
    fun saveFileInfo(fileInfo: DapFileInfo) {
        File(directory, fileInfo.uid + ".json").writeText(dapGson.toJson(fileInfo))
    }

    fun deleteFile(fileInfo: DapFileInfo) {
        fileOf(fileInfo).delete()
        File(directory, fileInfo.uid + ".json").delete()
    }

    /** The file is queued for upload under fileId until the server gives it its own. */
    fun updateFileId(fileInfo: DapFileInfo, fileId: String) {
        fileInfo.fileId = fileId
    }

    fun cleanupTmpFiles() {
        tmpDirectory.listFiles()?.forEach { it.deleteRecursively() }
    }
}
