package com.quarivo.mobilepro.dap.ui.formdata

import androidx.fragment.app.Fragment

/** The form screen's fragment; the view model tells it through KEY_REPEATER that repeaters were validated. */
open class FormDataFragment : Fragment() {
    companion object {
        @JvmStatic
        var KEY_REPEATER = false
    }
}
