/*
 * Holds one plant's care record and answers two date questions about it: whether care is needed
 * now, and how many days it is overdue. Both convert due to a calendar date in a named time zone.
 */
package com.beltatro.plantsync.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class Plant(
    val id: String,
    val name: String,
    val room: String,
    val species: String,
    val location: String,
    val tips: String,
    val pot: String,
    val light: String,
    val drainage: String,
    val ml: Int,
    val interval: Int,
    val version: Int,
    val due: String,
    val deferredUntil: String,
    val checkFirst: Boolean,
    val lastCare: String,
    val lastBy: String,
    val photo: String,
    val collection: String,
    val origin: String,
    val aiFields: Set<String> = emptySet(),
    val uncertainFields: Set<String> = emptySet(),
    val confidence: String = "",
    val aiReasons: Map<String, String> = emptyMap()
) {
    /**
     * True only when due falls on or before today's date in zone and deferredUntil is at or before
     * now. Due is compared by date but the deferral by exact instant, so a 18:00 due counts at
     * 09:00 that day.
     */
    fun needsCare(now: Instant = Instant.now(), zone: String = ZoneId.systemDefault().id): Boolean =
        instant(due).atZone(ZoneId.of(zone)).toLocalDate() <= now.atZone(ZoneId.of(zone)).toLocalDate() &&
            instant(deferredUntil) <= now

    /**
     * Whole days from due's date to today's date in zone, read from the system clock. A future due
     * would be negative and is clamped to 0.
     */
    fun overdue(zone: String): Long = ChronoUnit.DAYS.between(
        instant(due).atZone(ZoneId.of(zone)).toLocalDate(),
        LocalDate.now(ZoneId.of(zone))
    ).coerceAtLeast(0)
}
