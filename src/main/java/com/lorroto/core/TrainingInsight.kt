package com.lorroto.core

/**
 * A heuristic post-workout observation.
 */
data class TrainingInsight(
    val kind: Kind,
    val title: String,
    val detail: String,
    val muscles: List<Muscle>,
    /** The exercise this insight is about, or null when it describes a general pattern. */
    val exerciseId: String? = null,
) {
    /**
     * Each rawValue is the first part of id, so renaming one changes the id of every insight of
     * that kind.
     */
    enum class Kind(val rawValue: String) {
        SKIPPED("skipped"),
        LOW_VOLUME("lowVolume"),
        PUSH_PULL("pushPull"),
        QUADS_HAMSTRINGS("quadsHamstrings"),
        ONCE_A_WEEK("onceAWeek"),
        HIGH_VOLUME("highVolume"),
        LONG_SESSION("longSession"),
    }

    /** Key made of the kind's rawValue and the exercise id (empty when absent), joined by ":". */
    val id: String get() = listOf(kind.rawValue, exerciseId ?: "").joinToString(":")
}
