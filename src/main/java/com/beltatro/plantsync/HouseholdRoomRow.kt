/*
 * Draws the room at index i as a clickable lazy-list row: a low-container Surface shaped by
 * groupShape and filled by HouseholdRoomContent, whose click passes the room and the sheet flag to
 * HouseholdRoomClick.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltatro.plantsync.data.Room

class HouseholdRoomRow(
    private val items: List<Room>,
    private val sheet: MutableState<Boolean>,
    private val state: ScreenState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val room = items[i]
        // Keyed on sheet and room, so the same click lambda is kept across recompositions
        // until either one changes.
        val onClick = remember(
            sheet,
            room
        ) { { HouseholdRoomClick(room, sheet) } }
        Surface(
            shape = groupShape(i, state.snapshot.rooms.size + 1),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            onClick = onClick,
            content = { HouseholdRoomContent(room, state) })
    }
}
