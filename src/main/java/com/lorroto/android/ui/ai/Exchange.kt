/*
 * Pairs a question with its coach answer under a generated id.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.ai.ExerciseAnswer
import com.lorroto.core.newUuid

internal class Exchange(val question: String, val response: ExerciseAnswer, val id: String = newUuid())
