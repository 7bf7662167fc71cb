/*
 * Tests the Household tab for a signed-in user. A second account acts through direct HTTP posts to
 * join, and the test checks invitations, room order, archiving, theme and reminders. Those
 * settings must survive both activity recreation and a fresh launch with the cache cleared.
 */
package com.beltatro.plantsync

import android.content.ClipboardManager
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HouseholdTest : SignedInTest() {
    @Test fun aSecondAccountJoinsAndLeavesAndAnInvitationIsCancelled() {
        screen.steps("""
            click Household
            click Invite someone
            click Create invitation
            click Copy
            click ~Close""")
        // Copy put the invitation token on the clipboard, and it is read back from there.
        val token = screen.context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Bo signs up on his own phone and joins with the invitation Ana copied.
        val bo = signUpBo(url)
        post("$url/api/plantsync/join", JSONObject().put("token", token), bo)
        screen.waitFor("Bo")
        // Joining uses up the invitation, so no "Invitation ·" row is left.
        assertTrue(screen.text(), "Bo Member" in screen.text() && "Invitation ·" !in screen.text())
        // Bo's new invitation should appear on Ana's screen without any action from her.
        post("$url/api/plantsync/invite", JSONObject(), bo)
        screen.waitFor("Invitation ·")
        screen.click("~Cancel invitation")
        screen.click("~Remove Bo")
        // Cancelling and removing leave neither Bo nor any invitation on the tab.
        assertFalse(screen.text(), "Bo" in screen.text() || "Invitation" in screen.text())
    }

    @Test fun roomsArchiveThemeAndRemindersKeepTheirChanges() {
        screen.steps("""
            click Add a plant
            click Add room
            type Room name=Kitchen
            click Add room
            type Name=Fern
            click Save plant
            wait 1 PLANT
            click Fern
            click Archive plant
            click Archive plant
            wait 0 PLANTS
            click Household
            click Archived plants
            click ~Restore Fern
            click ~Close
            click Add room
            type Room name=Hall
            click Add room
            click Kitchen
            type Room name=Galley
            click Save
            click Galley
            click Later
            click ~Close
            click Theme
            click Dark
            click ~Close
            recreate
            click Reminders""")
        val household = screen.text()
        // Hall was added before Kitchen was renamed to Galley, so the rooms list Hall first. Fern
        // was restored, so no Archived row remains.
        assertTrue(household, "Rooms\nHall\nGalley\nAdd room" in household && "Theme Dark" in household && "( ) [Reminders]" in household && "Archived" !in household)
        // A new start reads everything from the stand-in again.
        screen.prefs.edit().remove("cache").commit()
        screen.activity.close()
        // A fresh activity replaces the closed one, so later steps drive the new launch.
        screen.activity = ActivityScenario.launch(MainActivity::class.java)
        screen.steps("""
            wait Fern
            click Household
            wait Galley""")
        // The order, the reminder setting and the theme come back from the server, not from local
        // state.
        assertTrue(screen.text(), "Hall\nGalley" in screen.text() && "( ) [Reminders]" in screen.text() && "Theme Dark" in screen.text())
    }
}
