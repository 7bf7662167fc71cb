/*
 * Value record of one care entry, with every field except undone held as a string.
 */
package com.beltatro.plantsync.data

data class Care(
    val id: String,
    val plant: String,
    val kind: String,
    val name: String,
    val at: String,
    val batch: String,
    val user: String,
    val undone: Boolean,
)
