/*
 * Serializable back-stack key passing a plant id to Details.
 */
package com.beltatro.plantsync

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class PlantDetail(val id: String) : NavKey
