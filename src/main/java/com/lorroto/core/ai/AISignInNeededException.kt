package com.lorroto.core.ai

import com.lorroto.core.t

/** Thrown when the AI coach is used while signed out. */
class AISignInNeededException : AIException(t("Sign in to use the AI coach."))
