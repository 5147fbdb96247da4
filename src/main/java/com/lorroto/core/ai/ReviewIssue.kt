/*
 * Holds one issue from a routine review: a short title plus its detail.
 */
package com.lorroto.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class ReviewIssue(val title: String, val detail: String)
