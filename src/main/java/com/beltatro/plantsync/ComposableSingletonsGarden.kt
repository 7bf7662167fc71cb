/*
 * Holds fixed composable lambdas as top-level values, so each one is built once when the file is
 * initialized and shared by every caller. The RowScope values fit row content slots such as a
 * Material button's content, and the LazyItemScope values fit a lazy list's item block.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ClearLabel: @Composable RowScope.() -> Unit = {
    Text("Clear")
}

internal val ExclamationLabel: @Composable RowScope.() -> Unit = {
    Text("!")
}

internal val UndoLabel: @Composable RowScope.() -> Unit = {
    Text("Undo")
}

internal val SelectRoomLabel: @Composable RowScope.() -> Unit = {
    Text("Select room")
}

/**
 * The color is read from the MaterialTheme in effect where the item is composed, so it follows the
 * current color scheme.
 */
internal val NothingDueText: @Composable LazyItemScope.() -> Unit = {
    Text("Nothing needs checking today. You can record other care in Plants.", modifier = Modifier.padding(
        vertical = 16.dp
    ), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

internal val RecentCareTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Recent care")
}

internal val WateredLabel: @Composable RowScope.() -> Unit = {
    Text("Watered")
}

internal val StillMoistLabel: @Composable RowScope.() -> Unit = {
    Text("Still moist")
}

internal val LaterLabel: @Composable RowScope.() -> Unit = {
    Text("Later")
}

internal val AddPlantLabel: @Composable RowScope.() -> Unit = {
    Text("Add plant")
}

internal val ClearSearchLabel: @Composable RowScope.() -> Unit = {
    Text("Clear search")
}

/**
 * Like RecentCareTitle, this can only be invoked inside a lazy list item, because of its
 * LazyItemScope receiver.
 */
internal val ProcessingTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Processing")
}
