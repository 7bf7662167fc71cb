package com.beltatro.plantsync

import android.app.Application
import android.content.Intent
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 21 and the Household tab's hand-off and AI rows: live events, snackbar messages, the offline card. */
class SyncTest : SignedInTest() {
    @Test fun liveChangesHandOffOfflineCardAndAiSetup() {
        screen.click("Household")
        // Bo joins from his own phone; the live event brings him onto Ana's screen.
        val invite = post("$url/api/plantsync/invite", JSONObject(), screen.prefs.getString("token", "")!!).getString("token")
        val bo = signUpBo(url)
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
    }
}
