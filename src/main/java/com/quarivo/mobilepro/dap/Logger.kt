package com.quarivo.mobilepro.dap

/** The events of the app's event log. */
enum class DapLogEvent { DapCloseAndSaveDocument, DapCloseAndAddDocument }

/** The app's event log: what the user did with which record of which form. */
class Logger {

    fun log(event: DapLogEvent, formUid: String, recordUid: String): Unit = TODO("#8")

    fun flush(): Unit = TODO("#8")
}
