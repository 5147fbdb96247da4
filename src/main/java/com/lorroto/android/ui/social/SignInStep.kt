package com.lorroto.android.ui.social

/** Which step of the sign-in flow is showing. */
enum class SignInStep { EMAIL, CODE }
