package com.beltatro.plantsync

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The root key: the dashboard with its Today, Plants and Household tabs.
 */
@Serializable data object Home : NavKey
