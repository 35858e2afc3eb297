/*
 * Corrects the form definition's value types through the view model, then passes that same content
 * to the callback.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import com.quarivo.mobilepro.dap.store.entities.metadata.DapFormContent

@WorkerThread
suspend fun notifyFormContent(viewModel: FormDataViewModel, content: DapFormContent, onContent: ResultCallback<DapFormContent>) {
    viewModel.correctTypes(content)
    onContent(content)
}
