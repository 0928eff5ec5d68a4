/*
 * Runs a user's schema migration through MigrationService and reports each step to the Android log
 * and to LogHelper. execute reads the stored and latest versions and logs an attempt event. It
 * returns true at once when no upgrade is needed; otherwise its result is the migration's own
 * success flag.
 */
package io.dalsavio.Helpers

import android.content.Context
import android.util.Log

import androidx.core.os.bundleOf

import io.dalsavio.Services.LogHelper

const val latestSchema = 2

open class MigrationHelper(val migrationService: MigrationService, context: Context) {
    val mContext: Context = context
    val logHelper = LogHelper.getInstance(context)

    suspend fun execute(userId: String?): Boolean {
        val schemaVersion = migrationService.getUserSchemaVersion(userId);
        val latestVersion = migrationService.getLatestVersion();

        debugLog("user schema version: $schemaVersion, latest: $latestVersion")

        // This event is logged before the upgrade check, so it fires even when both versions
        // already match.
        logHelper.logEvent("MIGRATE_SCHEMA_TO", bundleOf("fromVersion" to schemaVersion, "toVersion" to latestVersion))

        if(!migrationService.checkShouldUpgrade(schemaVersion)) {
            return true
        }

        debugLog("migration needed")

        val isCompleted = migrationService.migrate(schemaVersion);

        if(isCompleted) {
            debugLog("migration completed")
            logHelper.logEvent("MIGRATE_SCHEMA_SUCCESS")
            return true
        } else {
            debugLog("migration failed")
            logHelper.logEvent("MIGRATE_SCHEMA_FAILED")
            return false
        }
    }

    private fun debugLog(message: String) {
        Log.i("MigrationHelper", message)
        logHelper.logMessage(message)
    }
}
