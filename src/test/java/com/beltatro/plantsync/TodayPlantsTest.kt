package com.beltatro.plantsync

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Issue 6: Today (rooms, overdue wording, care, selection, undo, moist, pending care) and Plants (search, drafts). */
class TodayPlantsTest : SignedInTest() {
    private fun see(vararg texts: String) = screen.text().let { t -> texts.forEach { assertTrue("$it\n$t", it in t) } }
    private fun gone(vararg texts: String) = screen.text().let { t -> texts.forEach { assertTrue("$it\n$t", it !in t) } }

    /** Fern (every day) and Palm (every 3 days) in Ana's Kitchen, both due now. */
    @Before
    fun addTwoPlants() {
        screen.steps("""
            click Add a plant
            type Name=Fern
            click Add room
            type Room name=Kitchen
            click Add room
            type Check interval (days)=1
            click Save plant
            wait Fern
            click Add
            type Name=Palm
            click Kitchen
            type Check interval (days)=3
            click Save plant
            wait Palm
            click Today
        """, url)
    }

    @Test
    fun todayListsDuePlantsByRoomAndRecordsCare() {
        // Watered two days ago with a one-day interval: a day overdue.
        screen.steps("click Fern\nclick Earlier…\nclick 2 days ago\nclick Record watering\nback")
        val today = screen.text()
        assertTrue(today, Regex("(?s)2 plants to check.*Kitchen.*Fern 1 day overdue.*Palm Check today").containsMatchIn(today))

        screen.steps("click ~Select Fern\nclick ~Select Palm\nclick Record 2 watered")
        see("All caught up", "Fern watered", "Palm watered")
        gone("Fern 1 day overdue", "Palm Check today")
        screen.click("Undo")
        see("2 plants to check", "Fern 1 day overdue", "Palm Check today")
        gone("Palm watered")

        screen.click("Water")
        val date = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH).format(LocalDate.now())
        see("Recent care", "Fern watered Ana · $date", "1 plant to check")
        gone("Fern 1 day overdue")

        // Later puts Palm off until tomorrow.
        screen.click("Later")
        see("All caught up", "Palm deferred Ana · $date")
        gone("Palm Check today")
    }

    @Test
    fun failedCareSaveIsKeptAndRetriedOnce() {
        // Still moist: Palm is checked again in 2 days, so it leaves Today.
        screen.steps("click Moist#1\nclick Check again in 2 days")
        see("Palm checked Ana")
        gone("Palm Check today")
        val port = URI(url).port
        server.stop()
        screen.click("Water")
        see("Care save needs confirmation", "Fern Check today")
        val prefs = screen.context.getSharedPreferences("plantsync", Context.MODE_PRIVATE)
        val operation = JSONObject(prefs.getString("pendingCare", "{}")!!).getString("operation")

        server.start(port)
        screen.click("Retry confirmation")
        gone("Care save needs confirmation", "Fern Check today")
        see("Fern watered Ana")
        assertTrue(prefs.getString("pendingCare", null) == null)
        val state = (URI("$url/api/plantsync/state").toURL().openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", prefs.getString("token", "")) }.inputStream.reader().readText()
        val care = JSONObject(state).getJSONArray("care")
        assertEquals(1, (0 until care.length()).count { care.getJSONObject(it).getJSONObject("data").getString("batch") == operation })
    }

    @Test
    fun plantsSearchAndDrafts() {
        screen.steps("click Plants\ntype Search plants or rooms=kitch")
        see("Fern", "Palm")
        screen.type("Search plants or rooms", "cactus")
        see("No plants match “cactus”.")
        gone("Fern", "Palm")

        // "Fill details from a photo" without a photo keeps the plant as a draft on the server.
        screen.steps("""
            click Clear
            click Add
            type Name=Moss
            click Kitchen
            click Fill details from a photo
            wait Choose or take a photo first.
            back
            wait Drafts
        """)
        // The server's draft has no name yet; the typed one is kept on the phone and comes back in the form.
        see("Unnamed plant Draft · not saved yet")
        screen.click("Unnamed plant")
        see("Edit plant", "Name: Moss", "[Save plant]")
    }
}
