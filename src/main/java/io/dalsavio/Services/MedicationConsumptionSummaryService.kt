/*
 * Keeps, for each medication, a span of the earliest and latest consumption timestamps in a
 * summary document, and copies that span into a per-user document for each listed user.
 * transformDoc turns the summary document into a MedicationConsumptionSummary, which
 * getMedicationConsumptionSummaryKt returns. The caller passes that summary and a new timestamp to
 * updateTimeSpanForSummaryAndUsers, which widens the span through calculateConsumptionTimeSpan. It
 * then queues the writes on a WriteBatch that the caller must commit.
 */
package io.dalsavio.Services

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

@Deprecated("No longer user for new document db structure")
class MedicationConsumptionSummaryService: BaseDbService() {

    /**
     * Mirrors the summary document; access_users holds the user ids whose per-user copy is written
     * alongside it.
     */
    inner class MedicationConsumptionSummary {
        @JvmField
        var minimumTimestamp: Long? = null
        @JvmField
        var maximumTimestamp: Long? = null
        var access_users: ArrayList<String>? = ArrayList<String>()
    }

    inner class MedicationConsumptionSummaryTimeSpan {
        var minimumTimestamp: Long? = null
        var maximumTimestamp: Long? = null
    }

    var transformDoc = object : TransformDoc<MedicationConsumptionSummary>() {
        override fun run(doc: DocumentSnapshot?): MedicationConsumptionSummary {
            var obj = MedicationConsumptionSummary()
            // doc!! throws when no snapshot is passed; getLong gives null for an absent field,
            // which calculateConsumptionTimeSpan reads as no stored bound.
            obj.minimumTimestamp = doc!!.getLong("minimumTimestamp")
            obj.maximumTimestamp = doc.getLong("maximumTimestamp")
            // A missing access_users field leaves the list null, which
            // updateTimeSpanForSummaryAndUsers rejects.
            obj.access_users = doc.data!!["access_users"] as ArrayList<String>?
            return obj
        }
    }

    fun getMedicationConsumptionSummaryDoc(medicationId: String): DocumentReference {
        return mDb!!.collection("pet_consumption_v2").document(medicationId)
    }

    suspend fun getMedicationConsumptionSummaryKt(medicationId: String): MedicationConsumptionSummary? {
        var doc = getMedicationConsumptionSummaryDoc(medicationId)
        return getDocKt(doc, transformDoc)
    }

    /**
     * Queues one merge-write of the new span to the summary document, plus one to
     * user_consumption_access/{userId}/medications/{medicationId} for each listed user, so an
     * empty list writes only the summary. Merge keeps any other fields in those documents, and
     * nothing is stored until the batch is committed.
     */
    fun updateTimeSpanForSummaryAndUsers(batch: WriteBatch, medicationId: String, currentSummary: MedicationConsumptionSummary, newTimestamp: Long) {
        val newTimeSpan = calculateConsumptionTimeSpan(currentSummary.minimumTimestamp, currentSummary.maximumTimestamp, newTimestamp)
        val updateItem = hashMapOf<String, Any?>("minimumTimestamp" to newTimeSpan.minimumTimestamp, "maximumTimestamp" to newTimeSpan.maximumTimestamp)

        // update pet medication summary
        batch.set(getMedicationConsumptionSummaryDoc(medicationId), updateItem, SetOptions.merge())


        // update user consumption records
        for (userId in currentSummary.access_users!!) {
            batch.set(mDb!!.collection("user_consumption_access").document(userId).collection("medications").document(medicationId), updateItem, SetOptions.merge())
        }

    }

    /**
     * Returns a span covering both the stored bounds and newTimestamp; a null minimum is taken as
     * no previous span.
     */
    fun calculateConsumptionTimeSpan(minimumTimestamp: Long?, maximumTimestamp: Long?, newTimestamp: Long): MedicationConsumptionSummaryTimeSpan {
        var newMinimum: Long
        var newMaximum: Long

        // example:
        // <current time span> 10-20, new... 50
        // 10-50

        // <20-40> , <2-5>
        // 2-40

        // <30-50> , <40-90>
        // 30-90

        // <- here was current timespan, but nothing...
        // <10-10> , new 22
        // 10-22

        // <10-20>, <12>
        // <10-20>

        // handle case when there was no previous timespan
        if (minimumTimestamp == null) {
            newMinimum = newTimestamp
        } else {
            // The smaller value wins: stored minimum 10 with newTimestamp 5 gives 5.
            newMinimum = if (newTimestamp < minimumTimestamp) {
                newTimestamp
            } else {
                minimumTimestamp
            }
        }

        if (maximumTimestamp == null) {
            // With no stored maximum, the span ends one unit past the new minimum. Both bounds
            // null with newTimestamp 100 gives 100–101, and minimum 30 with newTimestamp 50 gives
            // 30–31.
            newMaximum = newMinimum + 1
        } else {
            newMaximum = if (newTimestamp > maximumTimestamp) {
                newTimestamp
            } else {
                maximumTimestamp
            }
        }

        var newSpan = MedicationConsumptionSummaryTimeSpan()
        newSpan.minimumTimestamp = newMinimum
        newSpan.maximumTimestamp = newMaximum
        return newSpan
    }
}
