/*
 * Tests adding, caring for and editing a plant, saves that conflict with another phone's changes,
 * and AI-filled details. Native graphics mode lets the test read the real pixels of the plant's
 * photo.
 */
package com.beltatro.plantsync

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlantTest : SignedInTest() {
    private fun addPlantForm() = screen.steps("""
        click Add a plant
        click Add room
        type Room name=Kitchen
        click Add room""")

    private fun choosePhoto() {
        screen.click("Choose photo")
        // A plain green 40×30 JPEG makes the photo easy to recognise by its centre pixel.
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
        // The photo comes back from the stand-in with the file token: the green picture shows.
        val photo = rule.onNode(hasContentDescription("Fern"))
        val end = System.currentTimeMillis() + 10_000
        // The centre pixel must read as green (green at least 200, red at most 80). The check
        // allows for JPEG changes, and polling allows for the image loading late.
        while (photo.captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) }.let { Color.green(it) < 200 || Color.red(it) > 80 }) {
            // Fails after 10 seconds instead of waiting forever.
            check(System.currentTimeMillis() < end) { "The plant's photo never showed" }
            screen.settle(1)
        }
        val details = screen.text()
        assertTrue(details, listOf("Species Boston fern", "Room Kitchen", "Position North window", "Check interval Every 4 days").all { it in details })
        // The cached plant JSON keeps the photo name the server returned.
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
        // A successful save removes the plant's plantEdit draft.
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
        // single throws unless exactly one edit draft exists.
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
        // The rename changed a shared field, so the save is refused.
        screen.waitFor("This plant changed since editing began. Your draft is kept")
        // The refused save keeps the local draft, with "Fern Three" as the name.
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
        // The progress text can only be seen because the click did not wait for the screen to
        // settle.
        screen.waitFor("Filling in details from the photo…")
        screen.waitFor("Bright light with some direct sun")
        // The AI fill keeps the position typed earlier and sets the interval to 6 days.
        assertTrue(screen.text(), "Position: South window" in screen.text() && "Check interval (days): 6" in screen.text())
    }
}
