package com.quarivo.mobilepro.dap.ui.summery

/** A control's value as a summary or an e-mail copy shows it, with the type of that value. */
class ControlData {
    var data: Any? = null
    var valueDataType: String? = null
}
