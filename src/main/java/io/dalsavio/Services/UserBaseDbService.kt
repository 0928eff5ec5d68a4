/*
 * Holds a Firestore handle plus user and group ids for subclasses, and builds queries limited to
 * documents whose _group_0 field equals the group id.
 */
package io.dalsavio.Services

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

open class UserBaseDbService(db: FirebaseFirestore, userId: String, userGroupId: String)  : BaseDbService(){
    protected var userId = ""
    protected var userGroupId = ""

    init {
        mDb = db
        this.userId = userId
        this.userGroupId = userGroupId
    }

    fun queryInGroup(mainCollection: String) : Query{
        return mDb!!.collection(mainCollection).whereEqualTo("_group_0", userGroupId)
    }
}
