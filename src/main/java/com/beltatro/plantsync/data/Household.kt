/*
 * Value record of a household, where hour is an Int and the other fields are strings.
 */
package com.beltatro.plantsync.data

data class Household(val id: String, val name: String, val timezone: String, val hour: Int)
