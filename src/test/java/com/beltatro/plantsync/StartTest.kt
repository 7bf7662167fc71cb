/*
 * Checks that a fresh start, with no saved session, opens on the sign-in screen with its sign-in
 * and server-settings buttons.
 */
package com.beltatro.plantsync

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beltatro.plantsync.start.Screen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsOnTheSignInScreen() {
        val text = Screen(rule, "http://127.0.0.1:9").text()
        assertTrue(text, "Welcome home" in text && "[Sign in]" in text && "[Server settings]" in text)
    }
}
