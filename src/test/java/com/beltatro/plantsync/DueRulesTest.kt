package com.beltatro.plantsync

import com.beltatro.plantsync.data.parsePlant
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 6: what Today lists rests on Plant.needsCare, by calendar date in the household's zone. */
class DueRulesTest {
    private fun plant(due: String, deferred: String = "") =
        parsePlant(JSONObject().put("id", "p").put("collectionId", "plants").put("data", JSONObject().put("due", due).put("deferredUntil", deferred)))

    @Test
    fun dueByDateInTheHouseholdZoneAndDeferredUntilPassed() {
        val now = Instant.parse("2026-03-02T20:00:00Z")
        // Due at 02:00 UTC on 3 March: still 2 March (21:00) in New York, so due there today; tomorrow in London.
        val lateTonight = plant("2026-03-03T02:00:00Z")
        assertEquals(true, lateTonight.needsCare(now, "America/New_York"))
        assertEquals(false, lateTonight.needsCare(now, "Europe/London"))
        // "Later" hides a due plant until the exact moment it was deferred to.
        assertEquals(false, plant("2026-03-01T08:00:00Z", "2026-03-02T20:00:01Z").needsCare(now, "Europe/London"))
        assertEquals(true, plant("2026-03-01T08:00:00Z", "2026-03-02T20:00:00Z").needsCare(now, "Europe/London"))
    }
}
