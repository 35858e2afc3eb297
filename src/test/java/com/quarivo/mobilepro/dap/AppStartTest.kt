/*
 * Starts the app under Robolectric, stores the example form and record, opens the record and
 * checks each line that the screen shows.
 */
package com.quarivo.mobilepro.dap

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromItsManifestAndShowsTheStoredRecord() {
        assertTrue(RuntimeEnvironment.getApplication() is DapApplication)
        // Reads examples/form.json and examples/record.json relative to the working directory, so
        // the test depends on those files.
        storeForm()

        val lines = launchAndRead("form-inspection", "rec-1001")

        // Going by these lines, the controls of a repeated row are tagged with "[row n]", and the
        // Photos control also gets a File line.
        assertEquals(
            listOf(
                "Site inspection",
                "Control | Site | North yard",
                "Control | Score | 87.5",
                "Control | Safe | true",
                "Control | Photos | gate.jpg",
                "File | Photos | gate.jpg",
                "Control [row 1] | Finding | Loose railing",
                "Control [row 1] | Count | 2",
                "Control [row 2] | Finding | Blocked exit",
                "Control [row 2] | Count | 1"
            ),
            lines
        )
    }
}
