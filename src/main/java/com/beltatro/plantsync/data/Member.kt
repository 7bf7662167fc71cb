/*
 * Member record where kind defaults to "member", roleLabel to empty and removable to false.
 */
package com.beltatro.plantsync.data

data class Member(val id: String, val name: String, val reminders: Boolean, val kind: String = "member", val roleLabel: String = "", val removable: Boolean = false)
