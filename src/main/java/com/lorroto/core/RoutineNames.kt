package com.lorroto.core

/** Case-insensitive routine name rules: exact conflict detection and auto-rename. */
object RoutineNames {
    internal fun key(name: String) = name.trim().lowercase()

    /** A different routine already uses this (trimmed, case-insensitive) name, or null. */
    fun conflict(name: String, routines: List<Routine>, excluding: String? = null): Routine? {
        val k = key(name)
        // A blank name never conflicts with anything.
        if (k.isEmpty()) return null
        return routines.firstOrNull { it.id != excluding && key(it.name) == k }
    }

    /**
     * [name] if free, else "name 2"/"name 3"/….
     * Suffixes an existing "Name <number>" rather than stacking "Name 2 2".
     */
    fun unique(name: String, routines: List<Routine>, excluding: String? = null): String {
        val trimmed = name.trim()
        val taken = routines.filter { it.id != excluding }.map { key(it.name) }.toSet()
        // The trimmed name is returned with its own casing. Casing only matters for the lookup.
        if (key(trimmed) !in taken) return trimmed

        // A trailing " <number>" is continued from rather than suffixed again.
        val tail = trimmed.split(' ').lastOrNull { it.isNotEmpty() }
        val tailNumber = tail?.toLongOrNull()
        var base = trimmed
        var n = 2L
        // The space check keeps a name that is only a number, such as "5", from being split into
        // an empty base. Then "5" becomes "5 2".
        if (tail != null && tailNumber != null && trimmed.contains(' ')) {
            base = trimmed.dropLast(tail.length).trim(' ', '\t')
            // For example, "Push 2" is taken and "Push 3" is too, so the result is "Push 4".
            n = tailNumber + 1
        }
        while (key("$base $n") in taken) n++
        return "$base $n"
    }
}
