/*
 * Stores and reads per-user delay records for medication doses in Firestore, under
 * user_medications_delays/{userId}/user_medication_delays_entries. Writing adds one document per
 * delay. Reading filters by dose timestamp and medication, keeps the entry with the greatest
 * timestamp and maps it to a DelayEntry. The inherited mDb must be set before either call.
 */
package io.dalsavio.Services

import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot

import kotlinx.coroutines.tasks.await

class UserDelayTimingService : BaseDbService() {
    fun addDelayForMedicationTimingKt(medicationId: String, dosageTimestamp: Long, userId: String, timestamp: Long, delaySecs: Long): Boolean
    {

        val item: MutableMap<String, Any> = HashMap()
        item.put("userId", userId)
        item.put("medicationId", medicationId)
        item.put("dosageTimestamp", dosageTimestamp)
        item.put("timestamp", timestamp)
        item.put("delaySecs", delaySecs)

        val collection = mDb!!.collection("user_medications_delays")
        // The add is not awaited, so returning true only means the write was started, not that it
        // succeeded.
        collection.document(userId).collection("user_medication_delays_entries").add(item)

        return true
    }

    /*
    Retrive the latest delay entry for a given medication and time
     */
    suspend fun hasDelayForMedicationTimingKt(medicationId: String?, dosageTimestamp: Long, userId: String?): DelayEntry?
    {
        var de: DelayEntry? = null

        val doc = mDb!!.collection("user_medications_delays")
        val collDoc = doc.document(userId!!)
        val collection = collDoc.collection("user_medication_delays_entries")
        val task = collection.whereEqualTo("dosageTimestamp", dosageTimestamp)
            .whereEqualTo("medicationId",medicationId)
            .orderBy("timestamp", Query.Direction.DESCENDING).get()

        // This starts below any real timestamp, so the first matching document always wins; with
        // no matches de stays null.
        var latestTimestamp : Long = -1

        task.await()

        if (task.isSuccessful)
        {
            val results = task.result
            for (document in results)
            {
                // A document without a timestamp field makes this !! throw; with timestamps 300
                // and 200 the entry at 300 is kept.
                val timestamp = document.getLong("timestamp")!!
                if(timestamp > latestTimestamp)
                {
                    latestTimestamp = timestamp
                    de = getDelayEntry(document)
                }
            }
        }
        else
        {
            de = null
        }

        return de
    }

    private fun getDelayEntry(doc: QueryDocumentSnapshot) : DelayEntry {
        val de = DelayEntry()
        de.delaySecs = doc.getLong("delaySecs")
        de.entryTimestamp = doc.getLong("timestamp")
        de.dosageTimestamp = doc.getLong("dosageTimestamp")
        return de
    }

    /**
     * Each field stays null when the source document lacks it.
     */
    class DelayEntry() {
        @JvmField var dosageTimestamp : Long? = null
        @JvmField var delaySecs : Long? = null
        @JvmField var entryTimestamp: Long? = null
    }
}
