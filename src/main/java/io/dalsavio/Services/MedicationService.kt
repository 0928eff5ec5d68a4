/*
 * Reads medication records from the pet_medications collection and turns each document into a
 * MedicationRecord through transformDoc, which both getMedicationKt and
 * getOngoingMedicationsByUserKt use. Fields read with a plain cast have no fallback, so a document
 * missing one of them makes the conversion throw. dateModified, schedulePaused and scheduleType
 * fall back to defaults instead. The object blocks hold integer codes for ending and schedule
 * types.
 */
package io.dalsavio.Services

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class MedicationService(
    db: FirebaseFirestore,
    userId: String,
    userGroupId: String
) :
    UserBaseDbService(db, userId, userGroupId) {
    private val mainCollection = "pet_medications"

    object MedicationEndingType {
        const val NoEndDateSpecified = 1
        const val OnSpecifiedDate = 2
        const val AfterTimeRange = 3
    }

    class MedicationTiming {
        var medicationId: String? = null
        var dosageTime: Long = 0
        var medication: MedicationRecord? = null
        var dosageAmount: Double? = null
        var petId: String? = null
    }

    /**
     * Typed as Long because Firestore returns whole numbers as Long, so these compare directly
     * with scheduleType.
     */
    object MedicationScheduleType {
        const val OnSchedule: Long = 1
        const val AsRequired: Long = 2
    }

    /**
     * Filled here only by transformDoc; endingType, endingIntervalValue and endingIntervalType are
     * not read from the document and keep 0.
     */
    inner class MedicationRecord {
        @JvmField
        var drugId: String? = null
        @JvmField
        var drugName: String? = null
        var userId: String? = null
        @JvmField
        var dosageUnit: String? = null
        @JvmField
        var petIds: ArrayList<String>? = null
        @JvmField
        var rules: String? = null
        @JvmField
        var dosageAtTimes: ArrayList<Double>? = null
        @JvmField
        var active = false
        var startDate: Long = 0
        var endingType = 0
        var endingIntervalValue = 0
        var endingIntervalType = 0
        var endDate: Long = 0
        @JvmField
        var dateModified: Long = 0
        var schedulePaused = false
        var scheduleType: Long = 1
        @JvmField
        var _id: String? = null
        var _group_0: String = ""
    }

    private var transformDoc = object : TransformDoc<MedicationRecord>() {
        override fun run(doc: DocumentSnapshot?): MedicationRecord {
            var med = MedicationRecord()
            // doc and its data are forced non-null, so a missing document throws here.
            var brutData = doc!!.data!!
            // Optional strings and petIds become null when absent, but the cast to String on
            // _group_0 throws if that field is missing.
            med.drugId = brutData["drugId"] as String?
            med.drugName = brutData["drugName"] as String?
            med.userId = brutData["userId"] as String?
            med.dosageUnit = brutData["dosageUnit"] as String?
            med.petIds = brutData["petIds"] as ArrayList<String>?
            med.rules = brutData["rules"] as String?
            med._group_0 = brutData["_group_0"] as String

            // Firestore gives whole numbers as Long and fractional ones as Double, so dosages such
            // as [1, 0.5] are read as Number and converted to [1.0, 0.5]. A missing dosageAtTimes
            // field throws on the cast.
            var dosages: ArrayList<Number> = doc.get("dosageAtTimes") as ArrayList<Number>
            val tmpDosages = ArrayList<Double>()
            for (num in dosages) {
                tmpDosages.add(num.toDouble())
            }

            med.dosageAtTimes = tmpDosages


            // active, startDate and endDate have no fallback; any one that is missing throws on
            // its cast.
            med.active = brutData["active"] as Boolean
            med.startDate = brutData["startDate"] as Long
            med.endDate = brutData["endDate"] as Long

            // fall back to the start date when dateModified is missing
            med.dateModified = if (brutData.containsKey("dateModified")) {
                (brutData["dateModified"] as Long)
            } else {
                med.startDate
            }


            // If schedulePaused is not initialized
            if (brutData.containsKey("schedulePaused")) {
                med.schedulePaused = brutData["schedulePaused"] as Boolean
            } else {
                med.schedulePaused = false
            }

            // If schedule type is unspecified
            med.scheduleType = if (brutData.containsKey("scheduleType")) {
                brutData["scheduleType"] as Long
            } else {
                MedicationScheduleType.OnSchedule
            }

            // The document id, not a stored field, becomes _id.
            med._id = doc.id

            return med
        }
    }

    /**
     * medicationId!! throws on null before any read.
     */
    suspend fun getMedicationKt(medicationId: String?): MedicationRecord? {
        return getDocKt(mDb!!.collection(mainCollection).document(medicationId!!), transformDoc)
    }

    /**
     * Filters on active == true and endDate >= refSeconds, so refSeconds must use the same unit as
     * endDate. A record whose endDate equals refSeconds is included.
     */
    suspend fun getOngoingMedicationsByUserKt(userId: String?, refSeconds: Long): ArrayList<MedicationRecord> {
        val q = queryInGroup(mainCollection).whereEqualTo("active", true).whereGreaterThanOrEqualTo("endDate", refSeconds)
        return doQueryKt(q, transformDoc)
    }
}
