package com.lorroto.core.social

/** A user's id: the server's uppercase UUID string. */
typealias UserId = String
