/*
 * Serializable back-stack key passing id and aiTarget to PlantForm.
 */
package com.beltatro.plantsync

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class EditPlant(
    val id: String = "",
    val aiTarget: String = ""
) : NavKey
