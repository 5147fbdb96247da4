package com.lorroto.android.ui.social

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Empty semantics block used by the snapshot detail dialog.
internal val SnapshotDetailSemantics: SemanticsPropertyReceiver.() -> Unit = {}
