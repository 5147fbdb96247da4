package com.lorroto.core

/**
 * User-facing buckets for browsing/reviewing an import; the bucketing itself lives in
 * [ImportMappingReview.status].
 */
enum class ImportRowStatus {
    /**
     * Declaration order sets ordinal and compareTo order.
     */
    REVIEW, RENAMED, CUSTOM, SKIPPED, MATCHED;

    val title get() = when (this) {
        REVIEW -> t("Needs a look")
        RENAMED -> t("Different name")
        CUSTOM -> t("New custom exercises")
        SKIPPED -> t("Skipped")
        MATCHED -> t("Matched")
    }

    /** Shown under the group; null means the bucket is self-evident without a footer. */
    val footer get() = when (this) {
        // These footers are returned as raw strings and are not passed through t() as the titles
        // are.
        REVIEW -> "No confident match. Tap to pick the right exercise, or swipe to keep the name as a custom exercise."
        RENAMED -> "Matched to an exercise with another name. Check these; tap to change."
        CUSTOM -> "Added as your own exercises (no illustrations). Tap to pick a library exercise instead."
        SKIPPED -> "Not imported."
        MATCHED -> null
    }
}
