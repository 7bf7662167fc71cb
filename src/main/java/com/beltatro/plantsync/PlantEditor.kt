/*
 * Two screens for a single plant, both driven by the current ScreenState snapshot and the view
 * model. Details finds the plant by id and shows its next check, last watering, facts and care
 * history. Its actions either call the view model directly or open one bottom sheet, chosen by a
 * single saved string. PlantForm edits the plant as a JSON draft string that is kept in saved
 * state and written through the view model under a per-plant key. Keys that start with an
 * underscore hold form state next to the shared fields that the shared list and Plant.value map
 * from a Plant.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil3.compose.AsyncImage
import com.beltatro.plantsync.data.Plant
import com.beltatro.plantsync.data.instant
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Button labels are held in top-level values, so each button gets the same lambda object on every
 * composition; the two "Archive plant" values feed a TextButton and a Button.
 */
private val editTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Edit") }

private val wateredNowButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Watered now") }

private val stillMoistOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Still moist") }

private val earlierTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Earlier…") }

private val editDetailsTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Edit details") }

private val archivePlantTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Archive plant") }

private val undoRecordTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Undo record") }

private val archivePlantButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Archive plant") }

private val recordWateringTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Record watering") }

private val cancelTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

private val takePhotoOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Take photo") }

private val choosePhotoOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Choose photo") }

private val enterManuallyTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Enter manually instead") }

private val tryAgainButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Try again") }

private val continueManuallyOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Continue manually") }

private val backToPlantsTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Back to plants") }

private val completeWateringGuidanceTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Complete watering guidance") }

private val fillDetailsFromPhotoTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Fill details from a photo") }

private val addRoomTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Add room") }

/** The fields a plant shares with the server, in the order the server compares them. */
private val shared = listOf("name", "room", "species", "location", "tips", "pot", "light", "drainage", "ml", "interval")

/** Fields AdviceHelpSheet explains. */
private val advised = listOf("species", "light", "ml", "interval")

/** A shared field as the draft keeps it: text, with ml and interval as their numbers' text. */
private fun Plant.value(field: String): String = when (field) {
    "name" -> name; "room" -> room; "species" -> species; "location" -> location; "tips" -> tips
    "pot" -> pot; "light" -> light; "drainage" -> drainage; "ml" -> ml.toString(); else -> interval.toString()
}

/**
 * Renders one plant from state.snapshot and routes its actions to the view model. The sheet string
 * selects at most one sheet below the list: "moist", "earlier", "archive" or an advised field
 * name. An empty string matches no branch, so no sheet is shown.
 */
@Composable
fun Details(model: PlantViewModel, state: ScreenState, id: String, onBack: () -> Unit, onEdit: (String) -> Unit) {
    // "moist", "earlier", "archive", or an advised field name for its AdviceHelpSheet.
    var sheet by rememberSaveable { mutableStateOf("") }
    val snapshot = state.snapshot
    // Requires the snapshot to hold a household; a null household throws here, before anything is
    // drawn.
    val zone = snapshot.household!!.timezone
    // After archiving, the plant leaves snapshot.plants before the screen is popped.
    val plant = snapshot.plants.firstOrNull { it.id == id }
    // A missing plant gets only a top bar with a back action, and the rest of the function is
    // skipped.
    if (plant == null) { ScreenTop("Plant", onBack); return }
    // Care actions are blocked while loading or pending, but Undo, Edit and Archive check only
    // loading.
    val busy = state.loading || state.pending
    // Undone events are dropped, so they are neither listed nor used to pick the batch to undo.
    val history = snapshot.care.filter { it.plant == id && !it.undone }
    // Care is newest first, so the first entry holds the plant's last batch.
    val batch = history.firstOrNull()?.batch
    val overdue = plant.overdue(zone)
    // The first case that matches wins. A plant that needs no care shows the later of due and
    // deferredUntil, formatted like "Monday, 3 June" in the household zone. Otherwise an overdue
    // of 1 reads "1 day overdue" and 3 reads "3 days overdue". Zero or less reads "Check today".
    val next = when {
        !plant.needsCare(Instant.now(), zone) -> "Next check " + DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)
            .format(maxOf(instant(plant.due), instant(plant.deferredUntil)).atZone(ZoneId.of(zone)))
        overdue > 0 -> "$overdue ${if (overdue == 1L) "day" else "days"} overdue"
        else -> "Check today"
    }
    // The time is shown in the household zone, not the phone's zone. A blank lastCare skips
    // formatting and lastBy entirely.
    val last = if (plant.lastCare.isBlank()) "No watering recorded" else "Last watered " +
        DateTimeFormatter.ofPattern("EEEE, d MMMM, HH:mm", Locale.ENGLISH).format(instant(plant.lastCare).atZone(ZoneId.of(zone))) + " by ${plant.lastBy}"
    // Field keys paired with labels. Their order sets the rows' order, and each index and the list
    // size give groupShape its place in the group.
    val facts = listOf("species" to "Species", "room" to "Room", "location" to "Position", "light" to "Light", "pot" to "Pot",
        "drainage" to "Drainage", "ml" to "Amount", "interval" to "Check interval", "tips" to "Tips")
    Column(Modifier.fillMaxSize()) {
        ScreenTop(plant.name, onBack, !state.loading) { TextButton({ onEdit("") }, enabled = !state.loading, content = editTextButtonLambda) }
        LazyColumn(Modifier.fillMaxSize().navigationBarsPadding(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item {
                PlantPhoto(model, state, plant, Modifier.fillMaxWidth().height(220.dp))
                Spacer(Modifier.height(16.dp))
                Text(next, style = MaterialTheme.typography.titleMedium, color = if (overdue > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                Text(last, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                Connection(model, state)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Records a watering for this one plant right away, with no sheet.
                    Button({ model.care(listOf(id)) }, enabled = !busy, content = wateredNowButtonLambda)
                    OutlinedButton({ sheet = "moist" }, enabled = !busy, content = stillMoistOutlinedButtonLambda)
                    TextButton({ sheet = "earlier" }, enabled = !busy, content = earlierTextButtonLambda)
                    // Undoes the whole newest batch, which can cover more than this plant. The
                    // button is disabled when the plant has no remaining history.
                    TextButton({ batch?.let(model::undo) }, enabled = batch != null && !state.loading, content = undoRecordTextButtonLambda)
                }
                SectionTitle("Details")
            }
            // A blank value becomes "Not set". A room id with no matching room shows "Not set", an
            // ml of 0 shows "Not set", and 250 shows "About 250 ml". An interval of 1 shows "Every
            // 1 day", so the interval row is never "Not set".
            itemsIndexed(facts) { index, (field, label) ->
                val value = when (field) {
                    "room" -> snapshot.rooms.firstOrNull { it.id == plant.room }?.name.orEmpty()
                    "ml" -> if (plant.ml > 0) "About ${plant.ml} ml" else ""
                    "interval" -> "Every ${plant.interval} ${if (plant.interval == 1) "day" else "days"}"
                    else -> plant.value(field)
                }.ifBlank { "Not set" }
                // A field the AI filled opens its explanation; the rest are plain facts.
                if (field in advised && (field in plant.aiFields || field in plant.uncertainFields || field in plant.aiReasons)) {
                    // An uncertain field gets the "uncertain" suffix even when it is also an AI
                    // field. Tapping the row opens that field's AdviceHelpSheet.
                    SettingsRow(label, value + if (field in plant.uncertainFields) " · AI estimate, uncertain" else " · AI suggestion", index, facts.size) { sheet = field }
                } else {
                    Surface(shape = groupShape(index, facts.size), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                        ListItem(colors = ListItemDefaults.colors(containerColor = Color.Transparent), headlineContent = { Text(label) }, supportingContent = { Text(value) })
                    }
                }
            }
            if (history.isNotEmpty()) {
                item { SectionTitle("Care history") }
                // Rows are keyed by event id, so the list follows each event when history changes.
                itemsIndexed(history, key = { _, event -> event.id }) { index, event -> CareRow(event, snapshot, zone, index, history.size) }
            }
            item {
                FlowRow(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ onEdit("") }, enabled = !state.loading, content = editDetailsTextButtonLambda)
                    TextButton({ sheet = "archive" }, enabled = !state.loading, content = archivePlantTextButtonLambda)
                }
            }
        }
    }
    when (sheet) {
        "moist" -> MoistureSheet(state.loading, { sheet = "" }) { model.care(listOf(id), "moist", it) }
        "earlier" -> {
            // The index of the chosen row: 0 is today, 1 is yesterday, 2 is two days ago.
            var days by rememberSaveable { mutableIntStateOf(0) }
            // Starts at the current minute in the household zone. With seconds and nanos at zero,
            // LocalTime.toString gives "HH:mm", which LocalTime.parse reads back.
            var time by rememberSaveable { mutableStateOf(LocalTime.now(ZoneId.of(zone)).withSecond(0).withNano(0).toString()) }
            // The chosen day and time are read in the household's zone; only past moments count.
            val at = runCatching { LocalDate.now(ZoneId.of(zone)).minusDays(days.toLong()).atTime(LocalTime.parse(time)).atZone(ZoneId.of(zone)).toInstant() }
                .getOrNull()?.takeIf { it <= Instant.now() }
            PlantSheet("Record an earlier watering", { sheet = "" }, state.loading) {
                listOf("Today", "Yesterday", "2 days ago").forEachIndexed { i, label -> SettingsRow(label, if (days == i) "Selected" else "", i, 3) { days = i } }
                Field(time, { time = it }, "Time", enabled = !state.loading, error = if (at == null) "Enter a past time as HH:mm" else null)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ sheet = "" }, enabled = !state.loading, content = cancelTextButtonLambda)
                    // Records the chosen moment, then closes the sheet.
                    TextButton({ at?.let { model.care(listOf(id), at = it) }; sheet = "" }, enabled = at != null && !busy, content = recordWateringTextButtonLambda)
                }
            }
        }
        "archive" -> PlantSheet("Archive ${plant.name}?", { sheet = "" }, state.loading) {
            Text("It leaves the care lists but keeps its photo and history. Restore it from Household.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ sheet = "" }, enabled = !state.loading, content = cancelTextButtonLambda)
                // Archives with true. The callback closes the sheet and leaves the screen, which
                // the plant == null branch above also covers.
                Button({ model.archivePlant(plant, true) { sheet = ""; onBack() } }, enabled = !state.loading, content = archivePlantButtonLambda)
            }
            ErrorNotice(model, state)
        }
        in advised -> AdviceHelpSheet(sheet, plant, { sheet = "" }) { sheet = ""; onEdit(it) }
    }
}

/**
 * Edits a new or existing plant as JSON text. Every change is persisted and re-parsed, and AI
 * results are merged in only for fields the user has not typed. While the draft's _step is
 * "waiting", the form is replaced by progress or failure views.
 */
@Composable
fun PlantForm(model: PlantViewModel, state: ScreenState, id: String, aiTarget: String, onSaved: () -> Unit) {
    // All new plants share the "plantDraft" key; each edit gets "plantEdit:" plus the plant id.
    val key = if (id.isBlank()) "plantDraft" else "plantEdit:$id"
    val snapshot = state.snapshot
    val context = LocalContext.current
    // The draft JSON lives here and in prefs; an edit with no stored draft starts from the plant.
    var text by rememberSaveable(key) {
        // A stored draft wins over the plant. Otherwise the id, every shared field and the version
        // are copied from a matching plant or draft. For a new plant, only an entry with a blank
        // id could match.
        mutableStateOf(model.api.prefs.getString(key, null) ?: JSONObject().also { d ->
            if (id.isNotBlank()) d.put("id", id)
            (snapshot.plants + snapshot.drafts).firstOrNull { it.id == id }?.let { p -> shared.forEach { d.put(it, p.value(it)) }; d.put("version", p.version) }
        }.toString())
    }
    // Parsed again only when text changes; the handlers below re-read text so they build on the
    // latest value.
    val draft = remember(text) { JSONObject(text) }
    // Every local change goes through here, so prefs and the saved text stay in step.
    val write = { d: JSONObject -> model.persistPlantDraft(d, key); text = d.toString() }
    // Typed values are marked in _edited, so AI results never replace them.
    val set = { field: String, value: Any ->
        val d = JSONObject(text)
        write(d.put(field, value).put("_edited", (d.optJSONObject("_edited") ?: JSONObject()).put(field, true)))
    }
    // The view model has already stored what it reports; the form takes its id and version.
    val progress = { body: JSONObject -> text = body.toString() }
    // Dropping _step leaves the waiting view, and the fields are kept as they are.
    val manual = { write(JSONObject(text).apply { remove("_step") }) }
    // The target goes with the request: "all" from the photo button, or the sheet's target from
    // AIAssistanceSheet.
    val identify = { target: String -> model.identifyPlant(JSONObject(text).put("_target", target), key, progress) }
    // The id is read from the draft, not the argument, so a new plant is found once a progress
    // result gives it an id.
    val plantId = draft.optString("id")
    val plant = (snapshot.plants + snapshot.drafts).firstOrNull { plantId.isNotBlank() && it.id == plantId }
    val job = snapshot.jobs.firstOrNull { plantId.isNotBlank() && it.plant == plantId }
    val waiting = draft.optString("_step") == "waiting"
    // While a request is loading the snapshot may still hold an older job, so the outcome is read only after it.
    val failed = waiting && !state.loading && job?.status == "failed"
    // Also true when no job exists, since a null status is not "processing". For example, a
    // waiting draft with no job ends the wait at once.
    val ended = waiting && !state.loading && job?.status != "processing" && !failed
    // On ending, each field without an _edited mark takes the plant's value, the version is taken,
    // and _step is removed. If no plant is found, only _step is removed.
    LaunchedEffect(ended) {
        if (ended) {
            val d = JSONObject(text)
            val edited = d.optJSONObject("_edited") ?: JSONObject()
            plant?.let { p -> shared.forEach { if (!edited.optBoolean(it)) d.put(it, p.value(it)) }; d.put("version", p.version) }
            d.remove("_step"); write(d)
        }
    }
    // A non-blank aiTarget opens AIAssistanceSheet as soon as the form appears.
    var ai by rememberSaveable { mutableStateOf(aiTarget) }
    var addingRoom by rememberSaveable { mutableStateOf(false) }
    // Keeps the camera file's uri across the camera activity, so the result callback can store it
    // as _photo when the capture succeeds.
    var shot by rememberSaveable { mutableStateOf("") }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) write(JSONObject(text).put("_photo", shot)) }
    // A cancelled pick returns null and leaves the draft unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { write(JSONObject(text).put("_photo", it.toString())) } }
    Column(Modifier.fillMaxSize().imePadding()) {
        ScreenTop(if (id.isBlank()) "Add plant" else "Edit plant", onSaved, !state.loading)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Connection(model, state)
            if (waiting) {
                if (failed) {
                    Text("Details couldn’t be filled in", style = MaterialTheme.typography.titleLarge)
                    Text(job?.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ model.ai(plantId) }, enabled = !state.loading, content = tryAgainButtonLambda)
                        OutlinedButton(manual, content = continueManuallyOutlinedButtonLambda)
                    }
                } else {
                    Text("Filling in details from the photo…", style = MaterialTheme.typography.titleLarge)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Your draft is kept on this phone while you wait.", style = MaterialTheme.typography.bodySmall)
                    TextButton(manual, content = enterManuallyTextButtonLambda)
                }
                // Leaves the screen without touching the stored draft.
                TextButton(onSaved, content = backToPlantsTextButtonLambda)
            } else {
                val photo = draft.optString("_photo")
                if (photo.isNotBlank()) {
                    AsyncImage(photo, "Plant photo", Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(18.dp)), contentScale = ContentScale.Crop)
                } else if (plant != null) PlantPhoto(model, state, plant, Modifier.fillMaxWidth().height(200.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({
                        // Each capture gets a new file named with the current millis in the
                        // cache's photos directory, which is created if it is missing.
                        val file = File(context.cacheDir, "photos").apply { mkdirs() }.resolve("plant-${System.currentTimeMillis()}.jpg")
                        FileProvider.getUriForFile(context, "com.beltatro.plantsync.files", file).let { shot = it.toString(); camera.launch(it) }
                    }, enabled = !state.loading, content = takePhotoOutlinedButtonLambda)
                    OutlinedButton({ picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !state.loading, content = choosePhotoOutlinedButtonLambda)
                }
                if (snapshot.aiAvailable) TextButton({ identify("all") }, enabled = !state.loading, content = fillDetailsFromPhotoTextButtonLambda)
                Field(draft.optString("name"), { set("name", it) }, "Name", enabled = !state.loading)
                Text("Room", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when the draft's room equals the room's id; choosing one
                    // marks room as edited.
                    snapshot.rooms.forEach { room -> FilterChip(draft.optString("room") == room.id, { set("room", room.id) }, { Text(room.name) }, enabled = !state.loading) }
                    TextButton({ addingRoom = true }, enabled = !state.loading, content = addRoomTextButtonLambda)
                }
                listOf("species" to "Species", "location" to "Position", "tips" to "Tips", "pot" to "Pot", "light" to "Light",
                    "drainage" to "Drainage", "ml" to "Amount (ml)", "interval" to "Check interval (days)").forEach { (field, label) ->
                    Field(draft.optString(field), { set(field, it) }, label, number = field == "ml" || field == "interval", lines = if (field == "tips") 3 else 1, enabled = !state.loading)
                }
                // Offered while the amount or interval is missing or uncertain.
                if (snapshot.aiAvailable && listOf("ml", "interval").any { draft.optString(it) in listOf("", "0") || it in plant?.uncertainFields.orEmpty() })
                    TextButton({ ai = "watering" }, enabled = !state.loading, content = completeWateringGuidanceTextButtonLambda)
                // Saving needs a non-blank name and room. The current text goes to savePlant with
                // the key, the progress handler and onSaved.
                Button({ model.savePlant(JSONObject(text), key, progress, onSaved) }, Modifier.fillMaxWidth(),
                    enabled = !state.loading && draft.optString("name").isNotBlank() && draft.optString("room").isNotBlank()) {
                    Text(if (state.loading) "Saving…" else "Save plant")
                }
            }
        }
    }
    // A room made in the sheet becomes the draft's room and is marked edited.
    if (addingRoom) RoomSheet(model, state, { addingRoom = false }) { set("room", it) }
    // The sheet gets set, so its choices are marked edited. identify(ai) runs before ai is
    // cleared, so the request carries the sheet's target.
    if (ai.isNotBlank()) AIAssistanceSheet(ai, draft, plant, state.loading, { ai = "" }, set) { identify(ai); ai = "" }
}
