/*
 * Draws the member at index i as one row of a lazy list, in a low-container Surface shaped by
 * groupShape and filled by HouseholdMemberContent.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.beltatro.plantsync.data.Member

class HouseholdMemberRow(
    private val items: List<Member>,
    private val state: ScreenState,
    private val model: PlantViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val member = items[i]
        // groupShape gets the snapshot member count plus one, not items.size.
        Surface(
            shape = groupShape(
                i,
                state.snapshot.members.size + 1
            ),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            content = { HouseholdMemberContent(member, state, model) })
    }
}
