/*
 * Plain value holding a plant key, a status text and an error text.
 */
package com.beltatro.plantsync.data

data class AIJob(val plant: String, val status: String, val error: String)
