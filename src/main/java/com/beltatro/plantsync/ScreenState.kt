/*
 * Immutable UI state whose defaults describe a signed-out, idle, offline start with nothing
 * selected.
 */
package com.beltatro.plantsync

import com.beltatro.plantsync.data.Snapshot

data class ScreenState(
    val signedIn: Boolean = false,
    val snapshot: Snapshot = Snapshot(),
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val online: Boolean = false,
    val selection: Set<String> = emptySet(),
    val fileToken: String = "",
    val invite: String? = null,
    val lastBatch: String? = null,
    val pending: Boolean = false,
    val refreshed: String = "",
)
