/*
 * Constant key names used to look up values in the user settings document.
 */
package io.dalsavio.Services

public class UserSettings {
    companion object {
        val WeekStartingDay = "WeekStartingDay"
        val DisplayTimeFormat = "DisplayTimeFormat"

        val CalendarDisplayFormat = "CalendarDisplayFormat"
    }

}
