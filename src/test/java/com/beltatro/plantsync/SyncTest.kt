package com.beltatro.plantsync

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beltatro.plantsync.start.Screen
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.SyncServer

/** Job 21 and the Household tab's hand-off and AI rows: live events, snackbar messages, the offline card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SyncTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun liveChangesHandOffOfflineCardAndAiSetup() {
        val server = SyncServer("garden")
        val url = server.start()
        try {
            val screen = Screen(rule, url).apply { signUp(url) }
            screen.click("Household")
            // Bo joins from his own phone; the live event brings him onto Ana's screen.
            val invite = post("$url/api/plantsync/invite", JSONObject(), screen.prefs.getString("token", "")!!).getString("token")
            post("$url/api/collections/users/records", JSONObject("""{"email":"bo@example.com","password":"secret123","passwordConfirm":"secret123","name":"Bo","setupCode":"garden"}"""))
            val bo = post("$url/api/collections/users/auth-with-password", JSONObject("""{"identity":"bo@example.com","password":"secret123"}""")).getString("token")
            post("$url/api/plantsync/join", JSONObject().put("token", invite), bo)
            screen.waitFor("Member")
            // The stand-in's answer shows as a snackbar.
            screen.click("~Hand off to Bo")
            screen.waitFor("Asked Bo to take over today’s care")

            screen.steps("click AI assistance\nwait Connected through your household’s ChatGPT account.\nclick ~Close\nclick Manage AI setup")
            val opened = shadowOf(screen.context as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "$url/api/plantsync/ai/setup", opened.action to opened.dataString)

            // The live stream drops with the server: the offline card shows until the connection is checked again.
            server.stop()
            screen.waitFor("Not connected")
            screen.click("Check connection")
            screen.waitFor("Couldn't refresh. Showing the last saved list.")
            server.start(URI(url).port)
            screen.steps("click Dismiss\nclick Check connection")
            assertEquals(false, screen.has("Not connected"))
        } finally {
            server.stop()
        }
    }
}
