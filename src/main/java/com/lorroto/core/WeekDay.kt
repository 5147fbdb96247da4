package com.lorroto.core

import java.time.Instant

/** A day of the browsed week and whether a workout was logged on it. */
data class WeekDay(val date: Instant, val trained: Boolean, val isToday: Boolean)
