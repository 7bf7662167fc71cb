/*
 * Bundles a user string with household, rooms, plants, members, care records, jobs, drafts and
 * archived plants; every field has a default, so Snapshot() needs no arguments.
 */
package com.beltatro.plantsync.data

data class Snapshot(
    val user: String = "",
    val household: Household? = null,
    val rooms: List<Room> = emptyList(),
    val plants: List<Plant> = emptyList(),
    val members: List<Member> = emptyList(),
    val care: List<Care> = emptyList(),
    val jobs: List<AIJob> = emptyList(),
    val aiAvailable: Boolean = false,
    val drafts: List<Plant> = emptyList(),
    val archived: List<Plant> = emptyList()
)
