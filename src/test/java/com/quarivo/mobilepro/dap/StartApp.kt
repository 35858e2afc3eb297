package com.quarivo.mobilepro.dap

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): stores the form and the record of the files named by -Dform and
 * -Drecord (the examples by default), launches the launcher activity on them and prints its screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val (content, record) = storeForm(
            System.getProperty("form") ?: "examples/form.json",
            System.getProperty("record") ?: "examples/record.json"
        )
        launchAndRead(content.uid, record.uid ?: "").forEach { println(it) }
    }
}
