/*
 * Holds fixed composable content as top-level lambda values, each created once at initialization
 * and reused by every caller, so labels and sheet bodies are not rebuilt per call site.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no receiver, so it fits any plain composable slot, not only row-scoped content.
 */
internal val PasswordLabel: @Composable () -> Unit = { Text(text = "Password") }

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
internal val AppUpdatesButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "App updates") }

internal val ServerConnectionButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Server connection") }

/**
 * Column-scoped content that only hosts AppUpdateSettings.
 */
internal val PlantSheetAppUpdates: @Composable ColumnScope.() -> Unit = {
    AppUpdateSettings()
}

internal val CreateHouseholdButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Create our household") }

internal val JoinHouseholdButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Join household") }

internal val HouseholdAppUpdatesButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "App updates") }

internal val SignOutButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Sign out") }

internal val HouseholdPlantSheetAppUpdates: @Composable ColumnScope.() -> Unit = {
    AppUpdateSettings()
}
