// Stand-in for Cloud Functions (com.google.firebase:firebase-functions, which no registry here
// serves): the server's callables cannot be had, so a call is written to logcat and completes.
package com.google.firebase.functions

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance() = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> {
        Log.i("FirebaseFunctions", "called $name")
        return Tasks.forResult(HttpsCallableResult(null))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String) : FirebaseException(message)
