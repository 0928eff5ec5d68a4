/*
 * Reads a user's stored schema version from a user_config document and upgrades it one version at
 * a time up to latestSchema, where the step to version 2 calls a remote migration function.
 */
package io.dalsavio.Helpers

import io.dalsavio.Services.BaseDbService

open class MigrationService : BaseDbService() {
    suspend fun getUserSchemaVersion(userId: String?): Int {
        val userConfig = mDb!!.document("user_config/$userId")

        val snap = getDocKtObject(userConfig);

        // When getDocKtObject returns null the version is 0, so that user runs steps 1 through
        // latestSchema.
        return snap?.let {
            (it["schemaVersion"] as Long).toInt()
        } ?: 0
    }

    open suspend fun migrate(schemaVersion: Int) : Boolean {
        val toVersion = latestSchema
        for(targetVersion in (schemaVersion + 1)..toVersion) {
            migrationStep(targetVersion)
        }
        return true
    }

    protected open suspend fun migrationStep(targetVersion: Int): Boolean {
        return when (targetVersion) {
            1 -> true
            2 -> {
                FirebaseFunctionsWrapper.migrateV2()
                return true
            }
            else -> false
        }
    }

    fun checkShouldUpgrade(schemaVersion: Int) : Boolean {
        return schemaVersion < latestSchema
    }

    fun getLatestVersion() : Int {
        return latestSchema
    }
}
