package com.beltatro.plantsync.data

/** A room of the household; the server keeps rooms in walking order. */
data class Room(val id: String, val name: String)
