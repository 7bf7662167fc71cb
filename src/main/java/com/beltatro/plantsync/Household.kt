/*
 * Draws the household settings screen as one scrolling list of grouped rows and opens bottom
 * sheets from it. The screen reads data from the ScreenState snapshot and sends every action to
 * PlantViewModel. A single saveable string, sheet, selects which sheet is shown: rows set it to a
 * key, and each sheet's close callback sets it back to an empty string. Theme and transparency
 * come from composition locals paired with setter locals, so changes go to whoever provides them.
 * Action controls are disabled while s.loading is true.
 */
package com.beltatro.plantsync

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.beltatro.plantsync.data.Member
import com.beltatro.plantsync.data.Room
import com.beltatro.plantsync.ui.theme.Appearance
import com.beltatro.plantsync.ui.theme.LocalAppearance
import com.beltatro.plantsync.ui.theme.LocalSetAppearance
import com.beltatro.plantsync.ui.theme.LocalSetSolid
import com.beltatro.plantsync.ui.theme.LocalSolid

@Composable
fun Household(vm: PlantViewModel, s: ScreenState, bottom: Dp = 0.dp) {
    // Key of the open sheet; "editroom:<id>" opens the editor for that room.
    var sheet by rememberSaveable { mutableStateOf("") }
    // Appearance values come from composition locals, so this screen only calls the setters and
    // never owns that state.
    val appearance = LocalAppearance.current
    val setAppearance = LocalSetAppearance.current
    val solid = LocalSolid.current
    val setSolid = LocalSetSolid.current
    val context = LocalContext.current
    // The bottom padding is the caller's bottom inset plus the usual 20dp. For example, bottom =
    // 80dp gives 100dp, so the last row scrolls clear of whatever covers the bottom edge.
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, bottom + 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            // The household must be present in the snapshot; a null household throws here.
            val household = s.snapshot.household!!
            PageHeader("Household", household.name)
            Spacer(Modifier.height(16.dp))
            Connection(vm, s)
        }
        item { SectionTitle("People") }
        // Each person's row: HouseholdMemberRow draws it, HouseholdMemberKey keys it by member id and
        // HouseholdMemberContentType gives no content type.
        items(s.snapshot.members.size, HouseholdMemberKey({ _, m -> m!!.id }, s.snapshot.members), HouseholdMemberContentType(s.snapshot.members)) {
            HouseholdMemberRow(s.snapshot.members, s, vm)(this, it)
        }
        item {
            // The invite row closes the group formed by the member rows. With 3 members it passes
            // index 3 of count 4 to groupShape.
            SettingsRow("Invite someone", "One person per invitation", s.snapshot.members.size, s.snapshot.members.size + 1) { sheet = "invite" }
        }
        item { SectionTitle("Rooms") }
        // Rooms are keyed by id, so a row keeps its identity when moveRoom reorders the list.
        // Clicking a row stores "editroom:<id>".
        itemsIndexed(s.snapshot.rooms, key = { _, r -> r.id }) { index, room ->
            Surface({ sheet = "editroom:${room.id}" }, shape = groupShape(index, s.snapshot.rooms.size + 1), color = MaterialTheme.colorScheme.surfaceContainerLow) { HouseholdRoomContent(room, s) }
        }
        // The add row is the last slot of the rooms group. With 2 rooms it passes index 2 of count
        // 3.
        item { SettingsRow("Add room", "", s.snapshot.rooms.size, s.snapshot.rooms.size + 1) { sheet = "room" } }
        // The Plants section appears only while archived plants exist, as a single-row group (0 of
        // 1).
        if (s.snapshot.archived.isNotEmpty()) item { SectionTitle("Plants"); SettingsRow("Archived plants", plantCount(s.snapshot.archived.size), 0, 1) { sheet = "archive" } }
        item {
            SectionTitle("Appearance")
            // The Theme row (0 of 2) and the switch surface below (1 of 2) form one two-row group.
            SettingsRow("Theme", appearance.label, 0, 2) { sheet = "theme" }
            Spacer(Modifier.height(4.dp))
            Surface(shape = groupShape(1, 2), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                SwitchRow("Reduce transparency", solid) { setSolid(it) }
            }
        }
        item {
            SectionTitle("App")
            SettingsRow("AI assistance", if (s.snapshot.aiAvailable) "Available · optional" else "Unavailable", 0, 2) { sheet = "ai" }
            Spacer(Modifier.height(4.dp))
            SettingsRow("App updates", "Version 0.3.1", 1, 2) { sheet = "updates" }
            Spacer(Modifier.height(16.dp))
            TextButton(vm::openAiSetup, enabled = !s.loading) { Text("Manage AI setup") }
        }
    }
    // Editor keys carry an id, so they are matched by prefix here rather than by the exact-string
    // when below. The id is the text after the first colon. If no current room has that id,
    // nothing is drawn, but sheet keeps its value.
    if (sheet.startsWith("editroom:")) {
        s.snapshot.rooms.firstOrNull { it.id == sheet.substringAfter(":") }?.let { room ->
            EditRoomSheet(vm, s, room) { sheet = "" }
        }
    }
    when (sheet) {
        "invite" -> PlantSheet("Invite someone", { sheet = "" }, s.loading) {
            // The sheet has two states: with no invite it offers to create one; once the view
            // model fills s.invite, it offers share and copy for that text.
            if (s.invite == null) {
                Text("Create a one-use invitation for someone in your household.")
                Button(vm::invite, enabled = !s.loading) { Text("Create invitation") }
            } else {
                Text("Expires 48 hours after creation · one use", style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sends the invitation as plain text through the system chooser, so the user
                    // picks the target app.
                    Button({ context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, s.invite) }, "Share invitation")) }) { Text("Share invitation…") }
                    // Puts the invitation on the clipboard as a plain-text clip with a fixed
                    // label.
                    OutlinedButton({ context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("PlantSync invitation", s.invite)) }) { Text("Copy") }
                }
            }
            ErrorNotice(vm, s)
        }
        "archive" -> PlantSheet("Archived plants", { sheet = "" }, s.loading) {
            Text("These plants keep their photo and history, but stay out of care lists.")
            // Restore calls archivePlant with false. Its accessibility description includes the
            // plant name, so screen readers can tell the buttons apart.
            s.snapshot.archived.forEach { plant -> Row(verticalAlignment = Alignment.CenterVertically) { Text(plant.name, Modifier.weight(1f)); TextButton({ vm.archivePlant(plant, false) }, enabled = !s.loading) { Text("Restore", modifier = Modifier.semantics { contentDescription = "Restore ${plant.name}" }) } } }
            ErrorNotice(vm, s)
        }
        "updates" -> PlantSheet("App updates", { sheet = "" }) {
            Text("PlantSync is installed outside of an app store. The beta app opens the latest GitHub release and lets Android install the update.")
            Text("Current version: 0.3.1", style = MaterialTheme.typography.bodySmall)
        }
        "ai" -> PlantSheet("AI assistance", { sheet = "" }) {
            Text("Use a photo to fill plant details and suggest care. Every suggestion can be edited.")
            Text("Photos and plant details are sent to OpenAI only when you request assistance.", style = MaterialTheme.typography.bodySmall)
            Text(if (s.snapshot.aiAvailable) "Connected through your household’s ChatGPT account." else "AI is unavailable. Manual setup still works.")
        }
        "room" -> RoomSheet(vm, s, { sheet = "" })
        "theme" -> PlantSheet("Appearance", { sheet = "" }) {
            // Each Appearance entry becomes a radio row. The RadioButton gets a null click
            // handler, so taps are handled once, by the selectable row.
            Appearance.entries.forEach { item -> Row(Modifier.fillMaxWidth().selectableTheme(item == appearance) { setAppearance(item) }, verticalAlignment = Alignment.Top) { RadioButton(item == appearance, null); Text(item.label, Modifier.padding(12.dp)) } }
        }
    }
}

/**
 * Makes the whole row one selectable target with the radio-button role, so accessibility services
 * announce it as a radio choice.
 */
@Composable
fun Modifier.selectableTheme(selected: Boolean, click: () -> Unit): Modifier =
    this.then(Modifier.selectable(selected, role = Role.RadioButton, onClick = click))

/**
 * A blank subtitle gives no supporting line. The ListItem is transparent so that the Surface's
 * grouped shape and colour show through.
 */
@Composable fun SettingsRow(title: String, subtitle: String, index: Int, count: Int, click: () -> Unit) {
    Surface(click, shape = groupShape(index, count), color = MaterialTheme.colorScheme.surfaceContainerLow) { ListItem(colors = ListItemDefaults.colors(containerColor = Color.Transparent), headlineContent = { Text(title) }, supportingContent = if (subtitle.isNotBlank()) ({ Text(subtitle) }) else null) }
}

@Composable
fun RoomSheet(vm: PlantViewModel, s: ScreenState, close: () -> Unit, selected: (String) -> Unit = {}) {
    var name by rememberSaveable { mutableStateOf("") }
    PlantSheet("Add room", close, s.loading) {
        // Names longer than 80 characters show an error and disable the button. An 81-character
        // name does both. The name is trimmed only when it is sent.
        Field(name, { name = it }, "Room name", enabled = !s.loading, error = if (name.length > 80) "Use 80 characters or fewer." else null)
        Button({ vm.room(name.trim()) { id -> selected(id); close() } }, enabled = name.isNotBlank() && name.length <= 80 && !s.loading) { Text(if (s.loading) "Adding…" else "Add room") }
        ErrorNotice(vm, s)
    }
}

@Composable
fun EditRoomSheet(vm: PlantViewModel, s: ScreenState, room: Room, close: () -> Unit) {
    var name by rememberSaveable(room.id) { mutableStateOf(room.name) }
    val original = remember(room.id) { room.name }
    // The index comes from the current snapshot, so the position text and button states follow
    // moveRoom. With 3 rooms and index 0, the text shows "room 1 of 3" and Earlier is disabled.
    val index = s.snapshot.rooms.indexOfFirst { it.id == room.id }
    PlantSheet("Edit room", close, s.loading) {
        Field(name, { name = it }, "Room name", enabled = !s.loading)
        Text("Walking order · room ${index + 1} of ${s.snapshot.rooms.size}", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ vm.moveRoom(room.id, "earlier") }, enabled = index > 0 && !s.loading) { Text("Earlier") }
            OutlinedButton({ vm.moveRoom(room.id, "later") }, enabled = index < s.snapshot.rooms.lastIndex && !s.loading) { Text("Later") }
        }
        // No length error is shown here, but Save still requires a non-blank name of at most 80
        // characters.
        Button({ vm.renameRoom(room.copy(name = original), name.trim(), close) }, enabled = name.isNotBlank() && name.length <= 80 && !s.loading) { Text("Save") }
        ErrorNotice(vm, s)
    }
}

@Composable
fun HouseholdMemberContent(member: Member, state: ScreenState, model: PlantViewModel) {
    Column {
        ListItem(
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = { Text(member.name) },
            supportingContent = { Text(member.roleLabel) },
            trailingContent = if (member.removable) {
                {
                    TextButton(onClick = { model.removeMember(member) }, enabled = !state.loading) {
                        Text(
                            if (member.kind == "invite") "Cancel" else "Remove",
                            modifier = Modifier.semantics { contentDescription = "${if (member.kind == "invite") "Cancel invitation" else "Remove"} ${member.name}" }
                        )
                    }
                }
            } else null
        )
        // Invitations have no reminders; nobody hands plants off to themselves.
        if (member.kind != "invite") {
            SwitchRow("Reminders", member.reminders, !state.loading) { model.preference(member.id, it) }
            // Hand off is hidden on the row whose id equals the snapshot's user.
            if (member.id != state.snapshot.user) TextButton({ model.handoff(member.id) }, Modifier.padding(start = 4.dp), enabled = !state.loading) {
                Text("Hand off", modifier = Modifier.semantics { contentDescription = "Hand off to ${member.name}" })
            }
        }
    }
}

@Composable
fun HouseholdRoomContent(room: Room, state: ScreenState) {
    ListItem(colors = ListItemDefaults.colors(containerColor = Color.Transparent), headlineContent = { Text(room.name) })
}

/**
 * The flag is the row's own open-sheet flag: a click opens the editor sheet of the room the row
 * draws. Household itself keys its sheets by name ("editroom:<id>").
 */
fun HouseholdRoomClick(room: Room, sheet: MutableState<Boolean>) {
    sheet.value = true
}
