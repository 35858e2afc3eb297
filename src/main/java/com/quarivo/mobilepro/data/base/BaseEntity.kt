package com.quarivo.mobilepro.data.base

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** What the app's stored entities share: dates are kept as UTC text. */
abstract class BaseEntity {
    companion object {
        @JvmStatic
        fun getDateFormatWithTimeWithUTC(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
