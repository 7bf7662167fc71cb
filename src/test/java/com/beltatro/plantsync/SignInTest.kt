/*
 * Tests signing up, signing in and joining a household against a SyncServer whose setup code is
 * "garden". Bo's household and invitation are made through direct HTTP posts. Ana then works
 * through the sign-in screen, where a wrong setup code and a wrong password each show the server's
 * message, and she finally joins with Bo's invitation.
 */
package com.beltatro.plantsync

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beltatro.plantsync.start.Screen
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.SyncServer

/** Issue 4: accounts and joining a household: the snapshot through PlantApi against the stand-in; the server's messages on the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun signUpSignInAndSeeTheHousehold() {
        val server = SyncServer("garden")
        val url = server.start()
        try {
            // Bo's household, with an invitation for Ana.
            val bo = signUpBo(url)
            // Bo creates the household with its name and time zone.
            post("$url/api/plantsync/household", JSONObject().put("name", "Fern House").put("timezone", "Europe/Berlin"), bo)
            // This invitation token is the one Ana types later.
            val invite = post("$url/api/plantsync/invite", JSONObject(), bo).getString("token")
            val screen = Screen(rule, url)
            // ${'$'} keeps a literal $SERVER in the script text instead of a Kotlin template, and
            // url is passed alongside it.
            screen.steps("""
                click New here? Create an account
                type Your name=Ana
                type Household setup code=wrong
                type Email=ana@example.com
                type Password=secret123
                click Server settings
                type Server URL=${'$'}SERVER
                click Create account
                wait This household setup code is not right. Ask the person hosting PlantSync.
                type Household setup code=garden
                click Create account
                wait Create household
                click Use another account
                wait Welcome home
                type Email=ana@example.com
                type Password=not-her-password
                click Sign in
                wait Failed to authenticate.
            """, url)
            // The failed sign-in stays on the welcome screen and doesn't reach household setup.
            assertTrue(screen.text(), screen.has("Welcome home") && !screen.has("Create household"))
            // Signing out kept the server address, so signing in again needs no retyping.
            screen.steps("""
                type Password=secret123
                click Sign in
                wait Create household
                type Invitation code=$invite
                click Join household
                wait Today
                click Household
            """)
            val text = screen.text()
            // The joined household shows its name, Bo as owner and Ana as member.
            assertTrue(text, "Fern House" in text && "Bo Owner" in text && "Ana Member" in text)
        } finally {
            server.stop()
        }
    }
}
