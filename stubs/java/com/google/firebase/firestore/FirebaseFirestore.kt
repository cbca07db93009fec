// In-memory replacement for Cloud Firestore, a database server that can't be had here: documents by
// path, add with generated ids, delete, orderBy, and snapshot listeners that report document changes on
// the main thread, with the indices that hold when each change is applied in turn.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {
    /** Document path -> fields, in the order written. */
    internal val documents = LinkedHashMap<String, Map<String, Any?>>()
    internal val listeners = mutableListOf<Runnable>()
    internal val main = Handler(Looper.getMainLooper())

    fun collection(path: String) = CollectionReference(this, path)

    internal fun changed() {
        main.post { listeners.toList().forEach { it.run() } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val field: String? = null,
    private val direction: Direction = Direction.ASCENDING
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(db, path, field, direction)

    private fun documents(): List<QueryDocumentSnapshot> {
        val docs = db.documents.filterKeys { it.substringBeforeLast('/') == path }
            .map { (key, data) -> QueryDocumentSnapshot(key.substringAfterLast('/'), data) }
        if (field == null) return docs
        // Here documents lacking the field sort first as null, and ties keep write order. Cloud
        // Firestore leaves documents without the orderBy field out of the results and breaks ties
        // by document id.
        val sorted = docs.sortedWith(compareBy { it.data[field] as Comparable<*>? })
        return if (direction == Direction.DESCENDING) sorted.reversed() else sorted
    }

    /**
     * The metadataChanges argument is ignored, so no event reports metadata-only changes, unlike
     * Firestore with INCLUDE.
     */
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var shown = emptyList<QueryDocumentSnapshot>()
        var first = true
        val update = object : Runnable {
            override fun run() {
                if (this !in db.listeners) return
                val now = documents()
                val changes = changes(shown, now)
                shown = now
                if (first || changes.isNotEmpty()) listener.onEvent(QuerySnapshot(changes), null)
                first = false
            }
        }
        db.listeners += update
        db.main.post(update)
        return ListenerRegistration { db.listeners -= update }
    }

    private fun changes(old: List<QueryDocumentSnapshot>, new: List<QueryDocumentSnapshot>): List<DocumentChange> {
        val changes = mutableListOf<DocumentChange>()
        val ids = old.map { it.id }.toMutableList()
        val newIds = new.map { it.id }.toSet()
        for (doc in old) if (doc.id !in newIds) {
            changes += DocumentChange(DocumentChange.Type.REMOVED, doc, ids.indexOf(doc.id), -1)
            ids.remove(doc.id)
        }
        // Documents are never updated, so those that stay keep their order: only additions remain.
        new.forEachIndexed { index, doc ->
            if (doc.id !in ids) {
                ids.add(index, doc.id)
                changes += DocumentChange(DocumentChange.Type.ADDED, doc, -1, index)
            }
        }
        return changes
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        // The write lands in memory at once and the returned task is already complete. In
        // Firestore, the add task completes only when the server accepts the write.
        val doc = document(UUID.randomUUID().toString().replace("-", "").take(20))
        db.documents[doc.path] = HashMap(data)
        db.changed()
        return Tasks.forResult(doc)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun delete(): Task<Void> {
        db.documents.remove(path)
        db.changed()
        return Tasks.forResult(null)
    }
}

open class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>) {
    /** Sets the fields of a new valueType, made with its no-argument constructor, by name. */
    fun <T> toObject(valueType: Class<T>): T? {
        val obj = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) if (field.name in data) {
            field.isAccessible = true
            field.set(obj, data[field.name])
        }
        return obj
    }
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(private val changes: List<DocumentChange>) {
    fun getDocumentChanges(metadataChanges: MetadataChanges): List<DocumentChange> = changes
}

class DocumentChange internal constructor(
    val type: Type,
    val document: QueryDocumentSnapshot,
    val oldIndex: Int,
    val newIndex: Int
) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException : Exception()
