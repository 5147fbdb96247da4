/*
 * Adapts model.name into a (String) -> String function bound to one model.
 */
package com.lorroto.android.ui.workout

import com.lorroto.android.AppModel

internal class PermissionNameReference(private val model: AppModel) : (String) -> String {
    override fun invoke(key: String): String = model.name(key)
}
