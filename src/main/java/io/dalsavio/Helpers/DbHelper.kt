/*
 * Holds the signed-in Firebase user's id, a group id read from ID-token claims, and access to
 * Firestore. getInstance builds and loads one shared helper under a mutex, then returns it until
 * clearInstance drops it. load reads the cached token without forcing a refresh. If that read
 * fails, the group id falls back to the user id.
 */
package io.dalsavio.Helpers

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

class DbHelper {

    /**
     * Read once at construction, so a change of user shows only after clearInstance and a new
     * getInstance.
     */
    val userId: String?
    var userGroupId: String? = null
        private set

    init {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        userId = firebaseUser?.uid
        userGroupId = null
    }

    suspend fun load() {
        val auth = FirebaseAuth.getInstance()
        // With nobody signed in, the group id stays null.
        if (auth.currentUser == null) {
            return
        }

        val user = auth.currentUser!!
        val tokenPromise = user.getIdToken(false)

        try {
            // Errors are caught here, so the isSuccessful check below takes the fallback branch.
            tokenPromise.await()
        } catch (e: Exception) {
            e.printStackTrace();
        }

        if (tokenPromise.isSuccessful) {
            val idToken = tokenPromise.result!!
            // the first entry of the "groups" claim is the user's group
            if (idToken.claims.containsKey("groups")) {
                val groups = idToken.claims["groups"] as List<String>
                // With an empty or missing groups claim, the group id stays null rather than
                // falling back.
                if (groups.size > 0) {
                    userGroupId = groups[0]
                }
            }
        } else {
            userGroupId = userId
            log("failed to get id token, using default")
        }
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    companion object {
        private var __instance: DbHelper? = null
        private var TAG = "DbHelper"
        // Held across the load, so that concurrent callers share one helper.
        private val instanceLock = Mutex()

        suspend fun getInstance(): DbHelper = instanceLock.withLock {
            if (__instance == null) {
                Log.i(TAG, "loading db helper...")
                val dbHelper = DbHelper()
                dbHelper.load()
                __instance = dbHelper
                return __instance!!
            }

            return __instance!!
        }

        @Synchronized
        fun clearInstance() {
            __instance = null
        }
    }
}
