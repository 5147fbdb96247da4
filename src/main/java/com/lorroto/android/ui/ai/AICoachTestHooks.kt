package com.lorroto.android.ui.ai

import android.content.Context
import com.lorroto.core.ai.AICoach

/**
 * Lets tests swap in their own `AICoach`; [reset] also drops the cached coaches. [baseUrl] is where the
 * app's APIAICoach sends its requests; the runner and tests point it at a stand-in.
 */
object AICoachTestHooks { @Volatile var baseUrl: String = "https://api.trainer-app.example"; @Volatile var coach: ((Context) -> AICoach)? = null; fun reset() { coach = null; synchronized(coaches) { coaches.clear() } } }
