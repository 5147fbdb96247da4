package com.lorroto.android.ui.ai

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** One tappable option pill; [icon] is optional. */
class AIOption(val id: String, @StringRes val title: Int, @StringRes val detail: Int, val icon: ImageVector? = null)
