/*
 * Holds an AI reply about an exercise, made of its text and up to three suggested alternatives,
 * and checks it against the request and an exercise lookup; validate either returns quietly or
 * throws one AIException with a translated message.
 */
package com.lorroto.core.ai

import com.lorroto.core.Equipment
import com.lorroto.core.Exercise
import com.lorroto.core.t
import kotlinx.serialization.Serializable

@Serializable
data class ExerciseAnswer(
    val answer: String,
    val alternatives: List<Alternative> = emptyList()
) {
    @Serializable
    data class Alternative(
        val exerciseId: String,
        val reason: String,
        val tradeoff: String
    ) {
        val id get() = exerciseId
    }

    @Throws(AIException::class)
    fun validate(request: ExerciseQuestionRequest, library: (String) -> Exercise?) {
        // The answer must be non-blank and at most 3000 characters; if it fails, the alternatives
        // are not checked.
        val validAnswer = answer.isNotBlank() && answer.length <= 3000
        // Alternatives must be distinct, known, non-custom exercises other than the asked one,
        // usable with the request's equipment and carry short non-blank explanations.
        val validAlternatives = validAnswer && alternatives.size <= 3 &&
            alternatives.map { it.exerciseId }.toSet().size == alternatives.size &&
            alternatives.all { alternative ->
                val exercise = library(alternative.exerciseId)
                alternative.exerciseId != request.exerciseId &&
                    exercise?.isCustom == false &&
                    (exercise?.equipment?.let { it == Equipment.BODY_ONLY || request.equipment.contains(it.rawValue) } ?: true) &&
                    alternative.reason.isNotBlank() && alternative.tradeoff.isNotBlank() &&
                    alternative.reason.length <= 500 && alternative.tradeoff.length <= 500
            }
        // Both kinds of failure give the same message, so callers cannot tell which rule broke.
        if (!validAnswer || !validAlternatives) {
            throw AIException(
                invalidMessage()
            )
        }
    }

    companion object {
        fun invalidMessage(): String = t("The AI returned an invalid exercise answer. Try again.")
    }
}
