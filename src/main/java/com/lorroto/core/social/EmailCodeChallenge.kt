package com.lorroto.core.social

/** An email-code challenge: the address the code was sent to and the code's length. */
data class EmailCodeChallenge(val sentTo: String, val codeLength: Int)
