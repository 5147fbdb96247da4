/*
 * Defines the two body views, front and back, as an enum.
 */
package com.lorroto.android.ui.common

enum class BodyView { FRONT, BACK }
