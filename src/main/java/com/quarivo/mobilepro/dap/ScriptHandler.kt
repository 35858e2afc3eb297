package com.quarivo.mobilepro.dap

import com.quarivo.mobilepro.dap.store.entities.metadata.FormDataWithContent

/** Runs the forms' set-action scripts, which set values in the records of other forms. */
class ScriptHandler {

    fun executeSetActionScript(formDataWithContent: FormDataWithContent): Unit = TODO("#8")
}
