/*
 * Reads pet names and ids from the pets collection, turning each document into a SimplePetInfo
 * through transformDoc for the list, single and multi-id lookups.
 */
package io.dalsavio.Services

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class PetService(
    db: FirebaseFirestore,
    userId: String,
    userGroupId: String
) :
    UserBaseDbService(db, userId, userGroupId) {
    private val mainCollection = "pets"

    inner class SimplePetInfo {
        @JvmField
        var name: String? = null
        @JvmField
        var id: String? = null
    }


    private var transformDoc = object : TransformDoc<SimplePetInfo>() {
        override fun run(doc: DocumentSnapshot?): SimplePetInfo {
            var pet = SimplePetInfo()
            // getString gives null when the name field is absent, while doc!! throws on a null
            // snapshot.
            pet.name = doc!!.getString("name")
            pet.id = doc.id
            return pet
        }
    }

    suspend fun getPetsKt(userId: String?): ArrayList<SimplePetInfo> {
        // Results come back sorted by name, ascending.
        val q = queryInGroup(mainCollection).orderBy("name", Query.Direction.ASCENDING)
        return doQueryKt(q, transformDoc)
    }

    suspend fun getPetKt(petId: String?): SimplePetInfo? {
        return getDocKt(mDb!!.collection("pets").document(petId!!), transformDoc)
    }

    /**
     * Reads each id in turn, one request per id, keeping input order and length. A null from
     * getPetKt stays at its index, duplicate ids are read again, and an empty list makes no reads.
     */
    suspend fun getPetsInListKt(petIds: ArrayList<String>): ArrayList<SimplePetInfo?> {
        val pets = ArrayList<SimplePetInfo?>()
        for (petId in petIds) {
            pets.add(getPetKt(petId))
        }
        return pets
    }
}
