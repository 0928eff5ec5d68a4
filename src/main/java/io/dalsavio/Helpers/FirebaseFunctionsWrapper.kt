/*
 * Runs the migrateUserDataV2 callable cloud function and returns true once it completes, or false
 * when it fails with a FirebaseFunctionsException.
 */
package io.dalsavio.Helpers

import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await

class FirebaseFunctionsWrapper {
    companion object {
        suspend fun migrateV2() : Boolean {
            val task = Firebase.functions.getHttpsCallable("migrateUserDataV2").call()
            try {
                // await suspends until the task finishes; exceptions of other types propagate to
                // the caller.
                task.await()
                return true
            }
            catch (e: FirebaseFunctionsException) {
                return false
            }
        }
    }
}
