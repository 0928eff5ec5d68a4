// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, which no registry here
// serves): a small in-memory document store with the members this project calls. Documents live
// under slash paths, with sub-collections; whole numbers are kept as Long and lists as ArrayList,
// as Firestore hands them back; results come as completed Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, HashMap<String, Any?>>()

    /**
     * Stored but read nowhere here, so it may be replaced at any time, unlike Firestore, which
     * throws once the instance has been used.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun document(documentPath: String) = DocumentReference(this, documentPath)

    fun batch() = WriteBatch(this)

    /** Drops this instance, and with it the stand-in's data: the next getInstance() starts empty. */
    fun terminate(): Task<Void?> {
        synchronized(FirebaseFirestore::class.java) { if (instance === this) instance = null }
        return Tasks.forResult(null)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path]?.let { HashMap(it) } }

    internal fun readCollection(collectionPath: String): List<QueryDocumentSnapshot> = synchronized(documents) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> QueryDocumentSnapshot(path.substringAfterLast('/'), HashMap(data)) }
    }

    internal fun write(writes: List<Triple<DocumentReference, Map<String, Any?>, Boolean>>) = synchronized(documents) {
        val now = Date()
        for ((ref, data, merge) in writes) {
            // Merge here is shallow: a nested map in data replaces the stored map whole, whereas
            // Firestore's merge also merges the fields inside nested maps.
            val stored = if (merge) documents[ref.path] ?: HashMap() else HashMap()
            // Only a top-level serverTimestamp() is filled in, as a Date; a sentinel nested in a
            // map or list is stored as it is, and Firestore hands a timestamp back as a Timestamp,
            // not a Date.
            for ((key, value) in data) stored[key] = if (value === FieldValue.SERVER_TIMESTAMP) now else normalize(value)
            documents[ref.path] = stored
        }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }

        private fun normalize(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Collection<*> -> ArrayList(value.map { normalize(it) })
            is Map<*, *> -> HashMap(value.mapValues { normalize(it.value) })
            else -> value
        }

        /** Firestore orders and compares numbers by value, whatever their type; other types only among their own. */
        internal fun compare(a: Any?, b: Any?): Int? = when {
            a is Long && b is Number && b !is Double && b !is Float -> a.compareTo(b.toLong())
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            a is Date && b is Date -> a.compareTo(b)
            a == null && b == null -> 0
            else -> null
        }
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }

        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val maxCount: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(filter: (Map<String, Any?>) -> Boolean) = Query(firestore, path, filters + filter, orders, maxCount)

    private fun whereCompared(field: String, value: Any?, test: (Int) -> Boolean) =
        where { it.containsKey(field) && FirebaseFirestore.compare(it[field], value)?.let(test) == true }

    fun whereEqualTo(field: String, value: Any?) = whereCompared(field, value) { it == 0 }

    /**
     * An empty values list matches nothing here, unlike Firestore, which rejects an empty 'in'
     * list.
     */
    fun whereIn(field: String, values: List<Any?>) =
        where { data -> data.containsKey(field) && values.any { FirebaseFirestore.compare(data[field], it) == 0 } }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = whereCompared(field, value) { it >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any) = whereCompared(field, value) { it <= 0 }

    /** As in Firestore, a document without the field drops out of the result. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, path, filters + { data: Map<String, Any?> -> data.containsKey(field) }, orders + (field to direction), maxCount)

    fun limit(limit: Long) = Query(firestore, path, filters, orders, limit)

    fun get(): Task<QuerySnapshot> {
        var found = firestore.readCollection(path).filter { doc -> filters.all { it(doc.data!!) } }.sortedBy { it.id }
        for ((field, direction) in orders.reversed()) {
            found = found.sortedWith { a, b ->
                val order = FirebaseFirestore.compare(a.get(field), b.get(field)) ?: 0
                if (direction == Direction.DESCENDING) -order else order
            }
        }
        return Tasks.forResult(QuerySnapshot(found.take(minOf(maxCount, Int.MAX_VALUE.toLong()).toInt())))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    /** A new document with a generated id. */
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(path)))

    fun set(data: Map<String, Any?>): Task<Void?> = firestore.batch().set(this, data).commit()
}

/** A missing document has no data, and exists() is false. */
open class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists() = fields != null

    fun contains(field: String) = fields?.containsKey(field) == true

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()
}

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any?>) : DocumentSnapshot(id, fields)

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    override fun iterator() = documents.iterator()
}

/** The writes land together at commit(), which later reads see at once. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Triple<DocumentReference, Map<String, Any?>, Boolean>>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes.add(Triple(documentRef, data, false)) }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions) =
        apply { writes.add(Triple(documentRef, data, options.merge)) }

    /**
     * The batch can be committed again, and each commit writes every write added so far, unlike
     * Firestore, which throws once a batch has been committed.
     */
    fun commit(): Task<Void?> {
        firestore.write(writes)
        return Tasks.forResult(null)
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

class FieldValue private constructor() {
    companion object {
        internal val SERVER_TIMESTAMP = FieldValue()

        /** Filled in with the commit's time. */
        @JvmStatic
        fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)
