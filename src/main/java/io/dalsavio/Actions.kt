/*
 * Holds the action strings for background commands. CommandController compares the ACTION_COMMAND
 * value in its input Data against them to pick a handler call, and shouldDebounceAction in
 * AppBackgroundService flags three of them.
 */
package io.dalsavio

object Actions {
  const val REFRESH_SINGLE_MEDICATION: String = "io.dalsavio.actions.refresh_single_medication"
  const val REFRESH_ALL_MEDICATIONS: String = "io.dalsavio.actions.refresh_all_medications"
  const val SKIP_MEDICATION_TIMING: String = "io.dalsavio.actions.skip_medication_timing"
  const val DELAY_MEDICATION_TIMING: String = "io.dalsavio.actions.delay_medication_timing"
  const val NOTIFICATION_CLOSED: String = "io.dalsavio.actions.notification_closed"
  const val GIVE_MEDICATION_TIMING: String = "io.dalsavio.actions.give_medication_timing"
  const val UPDATE_APP: String = "io.dalsavio.actions.update_app"
  const val ALARM_TRIGGERED: String = "io.dalsavio.actions.alarm_triggered"
  /**
   * For _SHOW_TOAST, CommandController only logs the message.
   */
  object Helpers {
    const val _SHOW_TOAST: String = "io.dalsavio.actions.helpers._show_toast"
  }
}
