package com.beltatro.plantsync

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.beltatro.plantsync.start.Screen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.SyncServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class HouseholdTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer("garden")
    private lateinit var url: String
    private lateinit var screen: Screen

    @Before fun signUp() { url = server.start(); screen = Screen(rule, url).apply { signUp(url) } }
    @After fun stop() { screen.activity.close(); server.stop() }

    @Test fun aSecondAccountJoinsAndLeavesAndAnInvitationIsCancelled() {
        screen.steps("""
            click Household
            click Invite someone
            click Create invitation
            click Copy
            click ~Close""")
        val token = screen.context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Bo signs up on his own phone and joins with the invitation Ana copied.
        post("$url/api/collections/users/records", JSONObject("""{"email":"bo@example.com","password":"secret123","passwordConfirm":"secret123","name":"Bo","setupCode":"garden"}"""))
        val bo = post("$url/api/collections/users/auth-with-password", JSONObject("""{"identity":"bo@example.com","password":"secret123"}""")).getString("token")
        post("$url/api/plantsync/join", JSONObject().put("token", token), bo)
        screen.waitFor("Bo")
        assertTrue(screen.text(), "Bo Member" in screen.text() && "Invitation ·" !in screen.text())
        post("$url/api/plantsync/invite", JSONObject(), bo)
        screen.waitFor("Invitation ·")
        screen.click("~Cancel invitation")
        screen.click("~Remove Bo")
        assertFalse(screen.text(), "Bo" in screen.text() || "Invitation" in screen.text())
    }

    @Test fun roomsArchiveThemeAndRemindersKeepTheirChanges() {
        screen.steps("""
            click Add a plant
            click Add room
            type Room name=Kitchen
            click Add room#1
            type Name=Fern
            click Save plant
            wait 1 PLANT
            click Fern
            click Archive plant
            click Archive plant#1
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
        assertTrue(household, "Rooms\nHall\nGalley\nAdd room" in household && "Theme Dark" in household && "( ) [Reminders]" in household && "Archived" !in household)
        // A new start reads everything from the stand-in again.
        screen.prefs.edit().remove("cache").commit()
        screen.activity.close()
        screen.activity = ActivityScenario.launch(MainActivity::class.java)
        screen.steps("""
            wait Fern
            click Household
            wait Galley""")
        assertTrue(screen.text(), "Hall\nGalley" in screen.text() && "( ) [Reminders]" in screen.text() && "Theme Dark" in screen.text())
    }
}
