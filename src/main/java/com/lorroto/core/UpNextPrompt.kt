package com.lorroto.core

import kotlinx.serialization.Serializable

/** Request to present the Up-Next sheet.
 *  - [reason] — why the sheet opens (block finished vs. explicit switch).
 *  - [fromBlockId] — the block the prompt comes from. */
@Serializable
data class UpNextPrompt(
    val reason: UpNextReason,
    @Serializable(with = UuidStringSerializer::class) val fromBlockId: String,
)
