package com.beltatro.plantsync

/**
 * Refresh run when the app comes back to the foreground.
 */
suspend fun PlantViewModel.refreshOnForeground() {
    // Delegates entirely to refresh; a foreground return does nothing beyond it.
    refresh()
}
