/*
 * A Gson type token for a map from string keys to arbitrary values.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.google.gson.reflect.TypeToken

object GetUsernameMapType : TypeToken<Map<String, Any>>()
