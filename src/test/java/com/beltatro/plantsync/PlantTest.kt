package com.beltatro.plantsync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltatro.plantsync.start.Screen
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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

// The screen is tall enough that rows under the bottom bar and at the end of Details are in view.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
class PlantTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer("garden")
    private lateinit var url: String
    private lateinit var screen: Screen

    @Before fun signUp() { url = server.start(); screen = Screen(rule, url).apply { signUp(url) } }
    @After fun stop() { screen.activity.close(); server.stop() }

    private fun addPlantForm() = screen.steps("""
        click Add a plant
        click Add room
        type Room name=Kitchen
        click Add room#1""")

    private fun choosePhoto() {
        screen.click("Choose photo")
        screen.photo(ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
    }

    @Test fun addWaterUndoAndEditAPlant() {
        addPlantForm()
        choosePhoto()
        screen.steps("""
            type Name=Fern
            type Species=Boston fern
            type Position=North window
            type Check interval (days)=4
            click Save plant
            wait 1 PLANT
            click Today
            click Plants
            click Fern""")
        val details = screen.text()
        assertTrue(details, listOf("Species Boston fern", "Room Kitchen", "Position North window", "Check interval Every 4 days").all { it in details })
        assertTrue("\"photo\":\"photo_" in screen.prefs.getString("cache", "")!!)
        screen.steps("""
            click Watered now
            wait Last watered
            wait Care history
            click Undo record
            wait Care undone
            wait No watering recorded
            click Edit
            type Name=Fern Two
            click Save plant
            wait Watered now""")
        assertTrue(screen.text(), "Fern Two\n" in screen.text() && screen.prefs.all.keys.none { it.startsWith("plantEdit:") })
    }

    @Test fun aNewerVersionIsTakenOnlyWhenTheSharedFieldsMatch() {
        addPlantForm()
        screen.steps("""
            type Name=Fern
            click Save plant
            wait 1 PLANT
            click Fern
            click Edit
            type Name=Fern Two""")
        val token = screen.prefs.getString("token", "")!!
        val key = screen.prefs.all.keys.single { it.startsWith("plantEdit:") }
        // Another phone saves the same details: the version moves on, the fields still match.
        post("$url/api/plantsync/plant", JSONObject(screen.prefs.getString(key, null)!!), token)
        screen.steps("""
            click Save plant
            wait Watered now
            wait Fern Two
            click Edit
            type Name=Fern Three""")
        // Another phone renames it: the version moves on and a shared field differs.
        post("$url/api/plantsync/plant", JSONObject(screen.prefs.getString(key, null)!!).put("name", "Boston fern"), token)
        screen.click("Save plant")
        screen.waitFor("This plant changed since editing began. Your draft is kept")
        assertEquals("Fern Three", JSONObject(screen.prefs.getString(key, null)!!).getString("name"))
    }

    @Test fun aiFillsDetailsFromAPhotoAndOffersTryAgainWhenItFails() {
        addPlantForm()
        choosePhoto()
        screen.steps("""
            click Complete watering guidance
            click Skip
            click Skip
            click Skip
            click Suggest watering
            wait Details couldn’t be filled in
            wait Add the pot size, drainage or position first
            click Try again
            wait Details couldn’t be filled in
            click Continue manually
            type Position=South window""")
        // Clicked without Screen's settling, so the short wait (the stand-in answers after 400 ms) is seen.
        rule.onNodeWithText("Fill details from a photo").performClick()
        screen.waitFor("Filling in details from the photo…")
        screen.waitFor("Bright light with some direct sun")
        assertTrue(screen.text(), "Position: South window" in screen.text() && "Check interval (days): 6" in screen.text())
    }
}
