/*
 * Reads and writes per-pet medication dose records in Firestore. ConsumptionEntry is the in-memory
 * record: build fills it from a timing payload and a medication record, getMap turns it into
 * stored fields, and transformDoc turns a stored document back into one. Writes go through
 * addConsumptionMultipleKt, which saves one document per pet under a composite id and appends a
 * log copy under the medication. createPendingConsumptionKt uses the same composite id to add
 * Pending rows only for pets that have none. The query methods filter by medication or pet and
 * sort by dosageTimestamp.
 */
package io.dalsavio.Services

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import io.dalsavio.Helpers.MedicationTimingPayload

class ConsumptionService(db: FirebaseFirestore, userId: String, userGroupId: String): UserBaseDbService(db, userId, userGroupId) {
    companion object {
        private const val TAG = "ConsumptionService"
        public const val mainCollection = "pet_consumption_v2"
        public const val innerCollection = "entries"
        public const val medicationCollection = "pet_medications"
        public const val medicationConsumptionLogCollection = "log_consumption"
        public const val userConsumptionAccessCollection = "user_consumption_access"
    }

    /**
     * Codes stored in the action field. The query methods treat Given and Skipped as completed
     * doses and leave out Pending when asked to.
     */
    public object ConsumptionAction {
        public const val Given = 1
        public const val Skipped = 2
        public const val Pending = 3
    }

    /**
     * Mutable record of one dose for one pet. _id is filled only when the record is read back from
     * a document, and neither getMap nor clone carries it.
     */
    public class ConsumptionEntry {
        @JvmField public var _id: String? = null;
        @JvmField public var medicationId: String? = null
        @JvmField public var userId: String? = null
        @JvmField public var petId: String? = null
        @JvmField public var petName: String? = null
        @JvmField public var drugId: String? = null
        @JvmField public var drugName: String? = null
        @JvmField public var dosageUnit: String? = null
        @JvmField public var dosageAmount: Double? = null
        @JvmField public var dosageTime: Long? = null
        /**
         * Defaults to 0, which matches none of the ConsumptionAction codes until a caller sets it.
         */
        @JvmField public var action: Int = 0
        @JvmField public var dosageTimestamp: Long? = null
        @JvmField public var entryTimestamp: Long? = null
        public var _group_0: String = ""

        companion object {
            @JvmStatic
            public fun build(payloadObj: MedicationTimingPayload, medicationRecord: MedicationService.MedicationRecord): ConsumptionEntry {
                // Takes the dosing time and amount from the payload and the drug details from the
                // medication record. userId, petId, petName and entryTimestamp stay null and
                // action stays 0, for the caller to fill.
                val entry = ConsumptionEntry()

                val medicationId = payloadObj.medicationId
                val dosageTimestamp = payloadObj.dosageTimestamp
                val dosageAmount = payloadObj.dosageAmount
                val dosageTime = payloadObj.dosageTime

                entry.medicationId = medicationId
                entry.drugName = medicationRecord.drugName
                entry.drugId = medicationRecord.drugId
                entry.dosageUnit = medicationRecord.dosageUnit
                entry.dosageAmount = dosageAmount
                entry.dosageTime = dosageTime
                entry.dosageTimestamp = dosageTimestamp

                return entry
            }
        }

        /**
         * Keys here must match the names transformDoc reads back. _id is left out because it is
         * the document id itself.
         */
        public fun getMap(): HashMap<String, Any?> {
            val map: HashMap<String, Any?> = HashMap();
            map.put("userId", userId)
            map.put("petId", petId)
            map.put("drugId", drugId)
            map.put("drugName", drugName)
            map.put("dosageUnit", dosageUnit)
            map.put("dosageAmount", dosageAmount)
            map.put("medicationId", medicationId)
            map.put("action", action)
            map.put("dosageTime", dosageTime)
            map.put("dosageTimestamp", dosageTimestamp)
            map.put("entryTimestamp", entryTimestamp)
            map.put("petName", petName)
            map.put("_group_0", _group_0)

            return map
        }

        /**
         * Copies every field but _id, so a clone saved through addConsumptionMultipleKt gets its
         * id from the composite key rather than from the source document.
         */
        public fun clone(): ConsumptionEntry {
            val entry = ConsumptionEntry()

            entry.petId = petId
            entry.medicationId = medicationId
            entry.userId = userId
            entry.drugId = drugId
            entry.drugName = drugName
            entry.dosageUnit = dosageUnit
            entry.dosageAmount = dosageAmount
            entry.dosageTime = dosageTime
            entry.dosageTimestamp = dosageTimestamp
            entry.entryTimestamp = entryTimestamp
            entry.action = action
            entry.petName = petName
            entry._group_0 = _group_0

            return entry
        }
    }


    private fun queryInGroupForMedication(medicationId: String): Query {
        return queryInGroup(mainCollection)
            .whereEqualTo("medicationId", medicationId)
    }

    private fun queryInGroupForPet(petId: String): Query {
        return queryInGroup(mainCollection)
            .whereEqualTo("petId", petId)
    }

    // CONSUMPTION DOCUMENT CRUD
    public var transformDoc = object: TransformDoc<ConsumptionEntry>() {
        // Expects a non-null snapshot with an action value, since both are force-unwrapped. The
        // numeric fields are read as Long, the type Firestore returns for stored integers.
        override fun run(doc: DocumentSnapshot?): ConsumptionEntry {
            val entry = ConsumptionEntry()
            entry.userId = doc!!.get("userId") as String?
            entry.medicationId = doc.get("medicationId") as String?
            entry.petId = doc.get("petId") as String?
            entry.drugId = doc.get("drugId") as String?
            entry.drugName = doc.get("drugName") as String?
            entry.dosageUnit = doc.get("dosageUnit") as String?
            entry.action = doc.getLong("action")!!.toInt()
            entry.dosageAmount = doc.getDouble("dosageAmount")
            entry.dosageTime = doc.getLong("dosageTime")
            entry.dosageTimestamp = doc.get("dosageTimestamp") as Long?
            entry.entryTimestamp = doc.get("entryTimestamp") as Long?
            entry.petName = doc.get("petName") as String?
            entry._id = doc.id
            // Uses a non-null cast, so the document must hold a string _group_0, as documents
            // written by addConsumptionMultipleKt do.
            entry._group_0 = doc.get("_group_0") as String

            return entry
        }
    }

    /**
     * Returns up to limit completed doses (Given or Skipped) for the medication, newest
     * dosageTimestamp first. Pending rows are excluded.
     */
    public suspend fun getConsumptionForMedicationKt(medicationId: String, limit: Int): ArrayList<ConsumptionEntry> {
        return doQueryKt(
            queryInGroupForMedication(medicationId)
                .whereIn("action", arrayListOf(ConsumptionAction.Given, ConsumptionAction.Skipped))
                .orderBy("dosageTimestamp", Query.Direction.DESCENDING)
                .limit(limit.toLong()),
            transformDoc)
    }

    /**
     * Matches dosageTimestamp exactly. With ignorePending set to false, a Pending row for that
     * slot is returned too.
     */
    public suspend fun getConsumptionForMedicationAtTimestampKt(medicationId: String, dosageTimestamp: Long, ignorePending: Boolean = true): ArrayList<ConsumptionEntry> {
        var query = queryInGroupForMedication(medicationId)
        if (ignorePending) {
            query = query.whereIn("action", arrayListOf(ConsumptionAction.Given, ConsumptionAction.Skipped))
        }

        query = query.whereEqualTo("dosageTimestamp", dosageTimestamp)

        return doQueryKt(query, transformDoc)
    }

    /**
     * Both bounds are inclusive, and each is skipped when null, so two nulls find the newest entry
     * overall. Example: with bounds 100 and 200 and stored timestamps 90, 150 and 180, the entry
     * at 180 is returned. The bounds are compared directly with the stored dosageTimestamp, so
     * they must use the same unit.
     */
    public suspend fun getLatestConsumptionForMedicationKt(
        medicationId: String,
        lowerTimeSecs: Long?,
        upperTimeSecs: Long?,
        ignorePending: Boolean
    ): ConsumptionEntry? {
        var query = queryInGroupForMedication(medicationId)

        if (ignorePending) {
            query = query.whereIn("action", arrayListOf(ConsumptionAction.Given, ConsumptionAction.Skipped))
        }

        if (lowerTimeSecs != null) {
            query = query.whereGreaterThanOrEqualTo("dosageTimestamp", lowerTimeSecs)
        }

        if (upperTimeSecs != null) {
            query = query.whereLessThanOrEqualTo("dosageTimestamp", upperTimeSecs)
        }

        query = query.orderBy("dosageTimestamp", Query.Direction.DESCENDING).limit(1)

        val entries = doQueryKt(query, transformDoc)

        // An empty result gives null rather than an error.
        if (entries.size > 0) {
            return entries[0]
        } else {
            return null
        }
    }


    /**
     * Unlike the medication queries, this one does not filter by action, so Pending entries are
     * included. A null petId throws at the force-unwrap.
     */
    public suspend fun getLatestConsumptionForPetKt(petId: String?, limit: Int): ArrayList<ConsumptionEntry> {
        return doQueryKt(
            queryInGroupForPet(petId!!)
                .orderBy("dosageTimestamp", Query.Direction.DESCENDING)
                .limit(limit.toLong()),
            transformDoc
        )
    }

    /**
     * Looks up one document by the same composite id that addConsumptionMultipleKt writes, so the
     * two formats must stay identical.
     */
    internal suspend fun getConsumptionEntryKt(
        medicationId: String,
        petId: String,
        dosageTimestamp: Long
    ): ConsumptionEntry? {
        val entryId = "${medicationId}_${petId}_${dosageTimestamp}"
        val docRef = mDb!!.collection(mainCollection).document(entryId)
        return getDocKt(docRef, transformDoc)
    }

    public suspend fun createPendingConsumptionKt(
        pets: ArrayList<PetService.SimplePetInfo>,
        entry: ConsumptionEntry
    ): ArrayList<String> {
        // No pets means no lookups and no writes.
        if (pets.size == 0) return arrayListOf()

        val consumptionIds = ArrayList<String>()

        // Pets are handled one at a time, so the returned ids keep the order of pets. An existing
        // entry is left unchanged whatever its action, and its id is reused, so a recorded Given
        // or Skipped is never reset to Pending.
        for (pet in pets) {
            val existing = getConsumptionEntryKt(
                entry.medicationId!!,
                pet.id!!,
                entry.dosageTimestamp!!
            )
            if (existing == null) {
                // Cloned so the caller's entry keeps its action. The write goes through
                // addConsumptionMultipleKt with a single pet, so id[0] is that pet's entry id.
                val newEntry = entry.clone()
                newEntry.action = ConsumptionAction.Pending

                val id = addConsumptionMultipleKt(arrayListOf(pet), newEntry)
                consumptionIds.add(id[0])
            } else {
                consumptionIds.add(existing._id!!)
            }
        }

        return consumptionIds
    }

    public suspend fun addConsumptionMultipleKt(
        pets: ArrayList<PetService.SimplePetInfo>,
        entry: ConsumptionEntry
    ): ArrayList<String> {
        log("add consumption multiple")
        if (pets.size == 0) return arrayListOf()

        // Works on a clone, so the caller's entry never receives the group id or any pet's fields.
        val baseEntry = entry.clone()
        baseEntry._group_0 = userGroupId

        val medicationId = entry.medicationId!!
        val dosageTimestamp = entry.dosageTimestamp!!
        // All writes for all pets go into one batch so they commit together.
        val batch = mDb!!.batch()
        val entryIds = ArrayList<String>()

        for (pet in pets) {
            val petId = pet.id!!

            // Deterministic id: medicationId m1, pet p2 and dosageTimestamp 1700 give m1_p2_1700.
            // Writing the same dose for the same pet again therefore replaces the earlier
            // document.
            val entryId = "${medicationId}_${petId}_${dosageTimestamp}"
            entryIds.add(entryId)

            // Cloned per pet so each document gets its own petId and petName and no pet's values
            // carry into the next.
            val petEntry = baseEntry.clone()
            petEntry.petId = petId
            petEntry.petName = pet.name

            // add entry to pet consumption doc
            var docRef = mDb!!.collection(mainCollection).document(entryId)
            batch.set(docRef, petEntry.getMap())

            // add entry to medication log subcollection
            docRef = mDb!!.collection(medicationCollection).document(medicationId)
                .collection(medicationConsumptionLogCollection).document()

            // The log copy sits in the medication's log subcollection with a generated id, so
            // every call appends a new log document even when the main document is replaced. Only
            // this copy gets the server-set _logCreated time.
            val data = petEntry.getMap()
            data.put("_logCreated", FieldValue.serverTimestamp())
            batch.set(
                docRef,
                data
            )

            log("added new consumption entry id: $entryId")
        }

        batch.commit();

        // Ids come back in the same order as pets.
        return entryIds
    }

    // utils
    private fun log(message: String) {
        Log.i(TAG, message)
    }

}
