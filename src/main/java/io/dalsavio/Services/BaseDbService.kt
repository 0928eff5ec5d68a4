/*
 * Wraps Firestore reads as suspending calls that turn failed reads into null or an empty list
 * instead of throwing. setup stores the database handle in mDb for subclasses. The read methods
 * here take their reference or query directly. Each snapshot read goes through a TransformDoc,
 * which maps it to a value or null.
 */
package io.dalsavio.Services

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

open class BaseDbService {
    @JvmField
    protected var mDb: FirebaseFirestore? = null

    /**
     * A null result from run is passed straight back by getDocKt, but doQueryKt leaves it out of
     * its list.
     */
    abstract class TransformDoc<T> {
        abstract fun run(doc: DocumentSnapshot?): T?
    }

    fun setup(db: FirebaseFirestore) {
        this.mDb = db
    }

    suspend fun getDocKtObject(docRef: DocumentReference): Map<String, Any>? {
        val task = docRef.get()
        val doc = try {
            // await throws the task's exception on failure; only FirebaseFirestoreException is
            // caught and becomes null, so other exception types still reach the caller.
            task.await()
            if (task.isSuccessful) {
                task.result
            } else {
                null
            }
        } catch (e: FirebaseFirestoreException) {
            null
        }
        if(doc!=null) {
            return doc.data
        }
        return null
    }


    suspend fun<T> getDocKt(docRef: DocumentReference, transformDoc: TransformDoc<T>): T? {
        val task = docRef.get()
        val doc = try {
            task.await()
            if (task.isSuccessful) {
                task.result
            } else {
                null
            }
        } catch (e: FirebaseFirestoreException) {
            null
        }
        // A missing document gives null, as getDocKtObject does.
        if(doc!=null && doc.exists()) {
            return transformDoc.run(doc)
        }
        return null;
    }

    suspend fun<T> doQueryKt(query: Query, transformDoc: TransformDoc<T>): ArrayList<T> {
        val qs = try {
            val task = query.get()
            task.await()
            if (task.isSuccessful) {
                task.result
            } else {
                null
            }
        } catch (e: FirebaseFirestoreException) {
            null
        }
        val ret:ArrayList<T> = arrayListOf()
        // A failed query leaves qs null, so the caller gets an empty list, the same as a query
        // with no matches.
        qs?.forEach { doc:DocumentSnapshot ->
            val rec= transformDoc.run(doc)
            // Snapshots mapped to null are skipped, so three documents with one mapping to null
            // give a list of two.
            if(rec!=null) {
                ret.add(rec)
            }
        }
        return ret;
    }



}
