package com.lorroto.core.ai

import com.lorroto.core.t

/** Thrown when the AI coach is used without Pro. */
class AIProNeededException : AIException(t("The AI coach is part of Lorroto Pro."))
