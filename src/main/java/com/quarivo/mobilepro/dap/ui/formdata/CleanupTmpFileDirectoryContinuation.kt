/*
 * Switches to the IO dispatcher from a worker-thread suspend function and returns when the block
 * finishes.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import androidx.annotation.WorkerThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@WorkerThread
private suspend fun cleanupTmpFileDirectory(){
    withContext(Dispatchers.IO) {
    }
}
