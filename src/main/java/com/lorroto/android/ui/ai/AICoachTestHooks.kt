package com.lorroto.android.ui.ai

import android.content.Context
import com.lorroto.core.ai.AICoach

/** Lets tests swap in their own `AICoach`; [reset] also drops the cached coaches. */
object AICoachTestHooks { @Volatile var coach: ((Context) -> AICoach)? = null; fun reset() { coach = null; synchronized(coaches) { coaches.clear() } } }
