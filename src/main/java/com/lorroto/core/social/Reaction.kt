package com.lorroto.core.social

import com.lorroto.core.t

/** The kind of reaction a friend leaves on a workout; rawValue is its wire name. */
enum class Reaction(val rawValue: String, val emoji: String) {
    HIGH_FIVE("highFive", "🙌"),
    HEART("heart", "❤️"),
    FIRE("fire", "🔥"),
    MUSCLE("muscle", "💪"),
    TROPHY("trophy", "🏆"),
    CLAP("clap", "👏");

    val title: String
        get() = when (this) {
            HIGH_FIVE -> t("High five")
            HEART -> t("Love it")
            FIRE -> t("On fire")
            MUSCLE -> t("Strong")
            TROPHY -> t("Champion")
            CLAP -> t("Applause")
        }

    companion object {
        /** Matches rawValue; an unknown string gives null. */
        fun of(raw: String): Reaction? = entries.firstOrNull { it.rawValue == raw }
    }
}
