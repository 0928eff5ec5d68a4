/*
 * Declares the five suspend operations CommandController dispatches to. A false result from
 * handleUpdateApp makes the worker fail.
 */
package io.dalsavio

import org.dmfs.rfc5545.DateTime

interface CommandHandler {
  suspend fun handleRefreshSingleMedication(
    medicationId: String,
    referenceTime: DateTime,
    ignorePrevious: Boolean
  )

  suspend fun handleRefreshMedications(referenceTime: DateTime)

  suspend fun handleUpdateApp(): Boolean

  suspend fun handleAlarmTriggered(
    notificationId: Int,
    payload: String,
    referenceTime: DateTime
  )


  suspend fun handleReminderActions(
    action: String,
    requestId: Int,
    payload: String?,
    referenceTime: DateTime
  ): Boolean
}
