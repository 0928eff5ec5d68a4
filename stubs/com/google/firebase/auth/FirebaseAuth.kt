// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, which no registry here serves): a
// plain sign-in stand-in. No user is signed in until signIn is called, as the JavaScript app's
// sign-in would; the user's ID token carries the claims given there.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signIn(uid: String, claims: Map<String, Any>) {
        currentUser = FirebaseUser(uid, claims)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, private val claims: Map<String, Any>) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(claims))
}

class GetTokenResult internal constructor(val claims: Map<String, Any>)
