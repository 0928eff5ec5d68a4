/*
 * Builds SimpleDateFormat objects in the device's default time zone for times and day-month dates.
 * Each call returns a new formatter.
 */
package io.dalsavio.Helpers

import io.dalsavio.Services.DisplayTimeFormatOptions
import java.text.SimpleDateFormat
import java.util.TimeZone

object DateTimeHelpers {
    fun defaultTimeFormat(): SimpleDateFormat {
        val fmt = SimpleDateFormat("HH:mm")
        fmt.timeZone = TimeZone.getDefault()
        return fmt
    }

    fun getTimeFormat(displayTimeFormat: String): SimpleDateFormat {
        // At 15:05 the 12-hour pattern gives "3:05 PM" and the 24-hour one "15:05". Any other
        // option string yields an empty pattern.
        val dateTimeFormatStr = if (displayTimeFormat == DisplayTimeFormatOptions.Format12HR.value) "h:mm a" else if (displayTimeFormat == DisplayTimeFormatOptions.Format24HR.value) "H:mm" else ""
        val fmt = SimpleDateFormat(dateTimeFormatStr)
        fmt.timeZone = TimeZone.getDefault()
        return fmt
    }

    fun defaultDateFormat(): SimpleDateFormat {
        val fmt = SimpleDateFormat("d MMM")
        fmt.timeZone = TimeZone.getDefault()
        return fmt
    }
}
