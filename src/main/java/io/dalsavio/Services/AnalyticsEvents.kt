/*
 * Holds analytics event names as string constants, each equal to its own name.
 */
package io.dalsavio.Services

object AnalyticsEvents {
    const val REMINDER_ACTION = "REMINDER_ACTION"
    const val MIGRATE_SCHEMA_TO = "MIGRATE_SCHEMA_TO"
    const val MIGRATE_SCHEMA_SUCCESS = "MIGRATE_SCHEMA_SUCCESS"
    const val MIGRATE_SCHEMA_FAILED = "MIGRATE_SCHEMA_FAILED"
}
