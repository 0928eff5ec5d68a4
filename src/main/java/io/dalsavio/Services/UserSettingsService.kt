/*
 * Caches the user's main appSettings document from Firestore and answers string lookups from that
 * cache. reload must run first; until it succeeds, or when a key is absent, every lookup returns
 * the caller's default. A failed reload is only logged and keeps the previous snapshot.
 */
package io.dalsavio.Services

import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException

import io.dalsavio.Helpers.AppLogger

import kotlinx.coroutines.tasks.await

class UserSettingsService(db: FirebaseFirestore, userId: String, userGroupId: String)
    : UserBaseDbService(db, userId, userGroupId) {

    companion object {
        val TAG = "UserSettingsService"
    }

    var settingsDocSnapshot: DocumentSnapshot? = null

    suspend fun getDisplayTimeFormat(): String {
        // Falls back to the 24-hour format when no value is stored.
        return getValue(UserSettings.DisplayTimeFormat, DisplayTimeFormatOptions.Format24HR.value)
    }

    public suspend fun reload() {
        try {
            val task = mDb!!.collection("user_profiles").document(userId).collection("appSettings").document("main").get()

            task.await()

            settingsDocSnapshot = task.result
        } catch(e: FirebaseFirestoreException){
            log("failed to reload settings")
        }
    }

    public suspend fun getValue(keyName:String, defaultValue: String): String {
        var retVal = defaultValue

        if(settingsDocSnapshot != null){
            if(settingsDocSnapshot!!.contains(keyName)){
                // The cast throws if the stored value is not a string.
                retVal = settingsDocSnapshot!!.get(keyName) as String
                return retVal
            }
        }

        return retVal
    }


    fun log(message: String){
        Log.i(TAG, message)
        AppLogger.log2(TAG, message)
    }
}
