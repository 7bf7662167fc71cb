/*
 * Converts a snapshot JSON object into the Snapshot model with its plant, room, member, care and
 * job lists. parseSnapshot reads each top-level array through objects and reuses parsePlant for
 * plants, drafts and archived entries. Fields read with getString or getJSONObject throw
 * JSONException when missing, while optional ones fall back to defaults.
 */
package com.beltatro.plantsync.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any text Instant.parse rejects, including empty text, yields Instant.EPOCH instead of an
 * exception.
 */
fun instant(value: String) = runCatching { Instant.parse(value) }.getOrDefault(Instant.EPOCH)
/**
 * A missing or non-array key gives an empty list, but an element that is not an object makes
 * getJSONObject throw.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()

/** Reads a string field, treating JSON null as empty text. */
private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)

/**
 * The id, photo and collectionId come from the record itself and the rest from its data object.
 * Missing ml and version read as 0, interval as 7 and checkFirst as true, and only the keys of
 * aiFields are kept.
 */
fun parsePlant(r: JSONObject): Plant {
    val d = r.getJSONObject("data")
    return Plant(r.getString("id"), d.text("name"), d.text("room"), d.text("species"), d.text("location"),
        d.text("tips"), d.text("pot"), d.text("light"), d.text("drainage"), d.optInt("ml"), d.optInt("interval", 7),
        d.optInt("version"), d.text("due"), d.text("deferredUntil"), d.optBoolean("checkFirst", true),
        d.text("lastCare"), d.text("lastBy"), r.optString("photo"), r.getString("collectionId"), d.text("origin"),
        d.optJSONObject("aiFields")?.keys()?.asSequence()?.toSet().orEmpty(),
        d.optJSONArray("uncertainFields")?.let { arr: JSONArray -> (0 until arr.length()).map { arr.optString(it) }.toSet() }.orEmpty(),
        d.text("confidence"),
        d.optJSONObject("aiReasons")?.let { m -> m.keys().asSequence().associateWith { m.optString(it) } }.orEmpty())
}

fun parseSnapshot(o: JSONObject): Snapshot {
    val householdJson = o.optJSONObject("household")
    val preferences = o.objects("preferences").map { it.getJSONObject("data") }
    // With no household object the household is null, and a missing hour defaults to 9.
    return Snapshot(
        user = o.optString("user"),
        household = householdJson?.let { Household(it.getString("id"), it.getString("name"), it.getString("timezone"), it.optInt("hour", 9)) },
        rooms = o.objects("rooms").map { Room(it.getString("id"), it.getJSONObject("data").getString("name")) },
        plants = o.objects("plants").map(::parsePlant),
        members = o.objects("members").map { item ->
            val pref = preferences.firstOrNull { it.optString("user") == item.getString("id") }
            Member(item.getString("id"), item.getString("name"), pref?.optBoolean("enabled") ?: false, item.optString("kind", "member"), item.optString("roleLabel"), item.optBoolean("removable"))
        },
        care = o.objects("care").map {
            val d = it.getJSONObject("data")
            Care(it.getString("id"), d.getString("plant"), d.getString("kind"), d.getString("name"), d.getString("performedAt"), d.getString("batch"), d.getString("user"), d.optBoolean("undone"))
        }.sortedByDescending { it.at },
        jobs = o.objects("jobs").map { AIJob(it.optString("plant"), it.optString("status"), it.optString("error")) },
        aiAvailable = o.optBoolean("aiAvailable"),
        drafts = o.objects("drafts").map(::parsePlant),
        archived = o.objects("archived").map(::parsePlant),
    )
}
