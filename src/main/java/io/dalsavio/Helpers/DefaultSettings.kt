/*
 * Holds mutable app-wide defaults; timings are in seconds, so 10 * 60 means ten minutes.
 */
package io.dalsavio.Helpers

object DefaultSettings {
    @JvmField
    var delayMedicationTimingSecs = 10 * 60
    @JvmField
    var notificationClosedTimingSecs = 10 * 60
    @JvmField
    var nextSoonestAlarmDurationSecs = 60
    var appAlarmLoggerEnabled = true
}
