/*
 * Two bottom sheets support AI suggestions: one gathers evidence before a suggestion runs, and one
 * explains an existing suggestion. AIAssistanceSheet decides which fields to ask about from the
 * draft JSON and the plant's uncertain or AI-filled fields. It steps through them one question at
 * a time, writes each answer back through change, and ends on a summary whose button calls run.
 * AdviceHelpSheet describes one advice field and shows the stored reason when that field was
 * AI-filled. Its button maps the field to a target name that AIAssistanceSheet recognizes and
 * passes that name to improve.
 */
package com.beltatro.plantsync

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.beltatro.plantsync.data.Plant
import org.json.JSONObject

@Composable fun AIAssistanceSheet(target: String, draft: JSONObject, plant: Plant?, busy: Boolean, close: () -> Unit, change: (String, Any) -> Unit, run: () -> Unit) {
    // Any target other than "watering" or "light" is treated as identity, which gets no questions
    // and opens straight on the summary.
    val title = if (target == "watering") "Improve watering" else if (target == "light") "Improve light advice" else "Check identity"
    // Ask about empty fields, or about fields the user has not edited that are uncertain (or an AI-guessed pot size)
    val fields = rememberSaveable(target) { if (target == "watering") listOf("pot", "drainage", "location").filter { v ->
        draft.optString(v).isBlank() || (draft.optJSONObject("_edited")?.optBoolean(v) != true && (plant?.uncertainFields.orEmpty().contains(v) || (v == "pot" && plant?.aiFields.orEmpty().contains(v))))
    } else if (target == "light") listOf("location") else emptyList() }
    // The question list is saved per target only, so filling in a field does not drop it from the
    // list or shift which question current points to, even when the activity is recreated. The saved
    // index resets when the target changes.
    var current by rememberSaveable(target) { mutableIntStateOf(0) }
    // Once current passes the last question, getOrNull yields null and the summary shows. For
    // example, with fields [pot, drainage], current 2 gives null.
    val field = fields.getOrNull(current)
    PlantSheet(title, close, busy) {
        if (field == null) {
            Text(if (target == "watering") "Suggest a starting amount, check interval and soil check from the available evidence." else if (target == "light") "Suggest suitable light using the plant identity and its position." else "Check the species using the selected photo.")
            // Identity skips these evidence lines. For watering and light, a blank draft value
            // shows as "Unknown".
            listOf("pot" to "Pot", "drainage" to "Drainage", "location" to "Position").forEach { (key, label) -> if (target != "identity") Text("$label: ${draft.optString(key).ifBlank { "Unknown" }}", style = MaterialTheme.typography.bodySmall) }
            Text("Only these suggestions are refreshed. Your typed values are kept. Missing evidence can leave an estimate unset.", style = MaterialTheme.typography.bodySmall)
            Text("Sends the photo and plant details to OpenAI.", style = MaterialTheme.typography.bodySmall)
            Button(run, enabled = !busy) { Text("Suggest ${if (target == "watering") "watering" else if (target == "light") "light" else "identity"}") }
            // From the summary, Back returns to the last question. With no questions, current
            // stays 0 and Back is hidden.
            if (current > 0) TextButton({ current -= 1 }, enabled = !busy) { Text("Back") }
        } else {
            // current is zero-based, so it is shown plus one against the saved list size.
            Text("Question ${current + 1} of ${fields.size}", style = MaterialTheme.typography.labelMedium)
            Text(if (field == "pot") "How wide is the pot the roots grow in?" else if (field == "drainage") "Can excess water drain out?" else "Where does this plant stand?", style = MaterialTheme.typography.titleMedium)
            if (field == "pot") {
                Text("Measure across the inner pot, not the decorative cover. A rough diameter helps; a photo alone cannot show the scale.", style = MaterialTheme.typography.bodySmall)
                // Every keystroke is passed to change at once, so the draft holds the typed text
                // before Next is pressed.
                Field(draft.optString(field), { change(field, it) }, "Pot diameter or size", enabled = !busy, hint = "For example: 18 cm inner pot")
            } else if (field == "drainage") listOf("Drainage holes; excess water emptied", "Drainage holes inside a cover pot", "No drainage holes").forEachIndexed { i, v -> SettingsRow(v, if (draft.optString(field) == v) "Selected" else "", i, 3) { change(field, v); current += 1 } }
            else Field(draft.optString(field), { change(field, it) }, "Window and distance", enabled = !busy, hint = "For example: 1 metre from an east window")
            // Drainage has no Next because picking an option stores it and advances in one tap.
            // Text fields need a non-blank value to go on, while Skip below always advances and
            // leaves the value as it is.
            if (field != "drainage") Button({ current += 1 }, enabled = !busy && draft.optString(field).isNotBlank()) { Text("Next") }
            TextButton({ current += 1 }, enabled = !busy) { Text("Skip") }
            if (current > 0) TextButton({ current -= 1 }, enabled = !busy) { Text("Back") }
        }
    }
}

@Composable fun AdviceHelpSheet(field: String, plant: Plant?, close: () -> Unit, improve: (String) -> Unit) {
    // Any field other than species, ml or interval falls through to the light wording.
    val title = when (field) { "species" -> "Plant identity"; "ml" -> "Watering estimate"; "interval" -> "Check interval"; else -> "Light preference" }
    PlantSheet(title, close) {
        Text(when (field) {
            "species" -> "Identification comes from visible features. A clear leaf and whole-plant photo helps; you can always correct the name."
            "ml" -> "A starting amount depends on species, inner pot size, drainage and growing conditions. Check the soil before watering; adjust from what you observe."
            "interval" -> "This is a reminder to check the soil, not an instruction to water automatically. Moisture checks can move the next check."
            else -> "This describes suitable light for the plant. Window direction, distance and obstructions determine the light it actually receives."
        })
        // A reason shows only while the field is still listed as AI-filled and the reason is
        // non-blank. A value without that marking gets no basis text.
        val reason = if (field in plant?.aiFields.orEmpty()) plant?.aiReasons?.get(field)?.takeIf { it.isNotBlank() } else null
        reason?.let { Text("Basis for this suggestion", style = MaterialTheme.typography.titleSmall); Text(it, style = MaterialTheme.typography.bodyMedium) }
        // species maps to identity and light to light; ml, interval and any other field open the
        // watering target.
        Button({ improve(if (field == "species") "identity" else if (field == "light") "light" else "watering") }) { Text("AI help ready") }
    }
}
