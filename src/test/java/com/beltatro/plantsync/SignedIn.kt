package com.beltatro.plantsync

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beltatro.plantsync.start.Screen
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.SyncServer

/** Ana signs up on the stand-in and creates her household. */
internal fun Screen.signUp(server: String) = steps("""
    click New here? Create an account
    type Your name=Ana
    type Household setup code=garden
    type Email=ana@example.com
    type Password=secret123
    click Server settings
    type Server URL=$server
    click Create account
    wait Create household
    click Create household
    wait Today""")

internal val Screen.prefs get() = context.getSharedPreferences("plantsync", Context.MODE_PRIVATE)

/** What another phone sends to the stand-in. */
internal fun post(url: String, body: JSONObject, token: String = "") = (URL(url).openConnection() as HttpURLConnection).run {
    requestMethod = "POST"; doOutput = true
    if (token.isNotBlank()) setRequestProperty("Authorization", token)
    outputStream.use { it.write(body.toString().toByteArray()) }
    JSONObject(inputStream.bufferedReader().readText())
}

/** Bo signs up on his own phone; his session token. */
internal fun signUpBo(url: String): String {
    post("$url/api/collections/users/records", JSONObject("""{"email":"bo@example.com","password":"secret123","passwordConfirm":"secret123","name":"Bo","setupCode":"garden"}"""))
    return post("$url/api/collections/users/auth-with-password", JSONObject("""{"identity":"bo@example.com","password":"secret123"}""")).getString("token")
}

/**
 * Each test starts the stand-in and signs Ana up with a household of her own. The screen is tall enough that rows
 * under the bottom bar and at the end of Details are in view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
abstract class SignedInTest {
    @get:Rule val rule = createEmptyComposeRule()
    protected val server = SyncServer("garden")
    protected lateinit var url: String
    protected lateinit var screen: Screen

    @Before fun signUp() { url = server.start(); screen = Screen(rule, url).apply { signUp(url) } }
    @After fun stop() { screen.activity.close(); server.stop() }
}
