package com.lorroto.core

/**
 * Cosa cambia costruendo una scheda su una esistente.
 */
data class RoutineChanges(val values: Boolean, val items: List<Item>) {

    /**
     * Empty only when values is false and there are no items; either one alone makes the change
     * set non-empty.
     */
    val isEmpty: Boolean get() = !values && items.isEmpty()

    data class Item(val id: String, val kind: Kind)

    sealed class Kind {
        /** Gruppi di esercizi uniti in superset ([made]) e gruppi separati ([split]). */
        data class Supersets(val made: List<List<String>>, val split: List<List<String>>) : Kind()
        data class Added(val exerciseId: String) : Kind()
        data class Removed(val exerciseId: String) : Kind()
        data class Replaced(val from: String, val to: String) : Kind()
    }

    companion object {
        const val SUPERSETS_ID = "5E5E5E5E-0000-4000-8000-5E5E5E5E5E5E"
    }
}
