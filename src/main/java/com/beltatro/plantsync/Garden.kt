/*
 * Renders the main signed-in screens: a three-tab scaffold (Today, Plants, Household) and the
 * cards and rows those lists are built from. Data flows one way: each composable reads the
 * ScreenState `s` and its snapshot, and user actions go back through PlantViewModel calls such as
 * care, select, undo and ai. The selection set in `s` is shared by every PlantCard checkbox, the
 * "Select room" buttons and the batch bar in the scaffold's bottom bar. Most action buttons are
 * disabled while `s.loading` or `s.pending` is set. Today and PlantCard read
 * `snapshot.household!!`, so the snapshot must carry a household before these screens are shown.
 */
package com.beltatro.plantsync

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltatro.plantsync.data.Care
import com.beltatro.plantsync.data.Plant
import com.beltatro.plantsync.data.Snapshot
import com.beltatro.plantsync.data.instant
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Hosts the tab scaffold; the tab index lives in rememberSaveable, so the chosen tab survives
 * recreation, and it maps 0 to Today, 1 to Plants and anything else to Household.
 */
@Composable
fun Dashboard(
    vm: PlantViewModel,
    s: ScreenState,
    detail: (String) -> Unit,
    add: () -> Unit
) {
    // Scoped to the activity rather than this composable, so other screens in the same activity
    // get the same AppUpdateModel; the cast requires the host to be a ComponentActivity.
    val appUpdate: AppUpdateModel = viewModel(LocalActivity.current as ComponentActivity)
    val selectedIndex = rememberSaveable { mutableIntStateOf(0) }
    // One haze state is shared: the content Box below registers as the source, and the batch bar
    // and navigation bar both receive it for their glass backgrounds.
    val hazeState = rememberHazeState()
    // Adding a plant switches to the Plants tab before opening the add flow.
    val addPlant = remember(selectedIndex, add) {
        {
            // The lambda is remembered against selectedIndex and add, so the tabs get the same
            // instance across recompositions unless add changes.
            selectedIndex.intValue = 1
            add()
        }
    }
    // On Plants or Household, back returns to Today; on Today the handler is disabled and back
    // passes through to whatever handles it outside this screen.
    BackHandler(enabled = selectedIndex.intValue != 0) {
        selectedIndex.intValue = 0
    }
    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = {
            Column(
                Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // The batch bar needs a non-empty selection and is shown only on Today or Plants;
                // on Household it is hidden but the selection itself is kept.
                if (s.selection.isNotEmpty() && selectedIndex.intValue < 2) {
                    GlassBar(
                        hazeState,
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) {
                        TextButton(
                            vm::clearSelection,
                            enabled = !s.pending && !s.loading
                        ) {
                            Text("Clear")
                        }
                        // The selection set is copied to a list for the call; with three plants
                        // selected the label reads "Record 3 watered".
                        Button(
                            onClick = { vm.care(s.selection.toList()) },
                            modifier = Modifier.weight(1f),
                            enabled = !s.loading && !s.pending
                        ) {
                            Text("Record ${s.selection.size} watered")
                        }
                    }
                }
                // Insets are zeroed because the surrounding Column already applies
                // navigationBarsPadding, which keeps the bar from being padded twice.
                NavigationBar(
                    modifier = Modifier.plantGlass(hazeState, true),
                    containerColor = Color.Transparent,
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets(0)
                ) {
                    // The position in this list is the tab index, so the order must match the when
                    // branches in the content Box.
                    listOf("Today", "Plants", "Household").forEachIndexed { index, label ->
                        val selected = selectedIndex.intValue == index
                        val setSelected = remember(selectedIndex, index) {
                            {
                                selectedIndex.intValue = index
                            }
                        }
                        NavigationBarItem(
                            selected = selected,
                            onClick = setSelected,
                            icon = {
                                BadgedBox (
                                    badge = {
                                        if (index == 2 && appUpdate.release != null) Badge { Text("New") }
                                    }
                                ) {
                                    if (index == 1) {
                                        LeafMark(Modifier.size(24.dp))
                                    } else {
                                        // The icon has no content description because the label
                                        // text below already names the tab.
                                        Icon(
                                            if (index == 0) Icons.Default.CheckCircle else Icons.Default.Home,
                                            null
                                        )
                                    }
                                }
                            },
                            label = { Text(label) }
                        )
                    }
                }
            }
        }
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .hazeSource(hazeState)
        ) {
            when (selectedIndex.intValue) {
                // The Scaffold's bottom padding is passed on so each list can scroll its last
                // items clear of the bottom bar.
                0 -> Today(vm, s, detail, addPlant, it.calculateBottomPadding())
                1 -> Plants(vm, s, detail, addPlant, it.calculateBottomPadding())
                else -> Household(vm, s, it.calculateBottomPadding())
            }
        }
    }
}

/**
 * Lists what needs checking today, grouped by room, followed by the three most recent care events
 * that have not been undone.
 */
@Composable
fun Today(
    vm: PlantViewModel,
    s: ScreenState,
    detail: (String) -> Unit,
    add: () -> Unit,
    bottom: Dp = 0.dp
) {
    val snapshot = s.snapshot
    // The household's timezone string drives the due check, the header date and CareRow times;
    // ZoneId.of throws if it is not a valid zone id.
    val zone = snapshot.household!!.timezone
    val due = snapshot.plants.filter { it.needsCare(zone = zone) }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 20.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item {
            // The date comes from the household's zone in English, so it can differ from the
            // device's own day near midnight.
            val date = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)
                .format(LocalDate.now(ZoneId.of(zone)))
            PageHeader(
                date,
                "Today",
                if (due.isEmpty()) "All caught up" else "${plantCount(due.size)} to check"
            )
            Spacer(Modifier.height(16.dp))
            Connection(vm, s)
        }
        // The undo row stays for as long as lastBatch is set; unlike the other actions, Undo is
        // blocked only by loading, not by pending.
        if (s.lastBatch != null) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Care recorded",
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary
                    )
                    TextButton(
                        onClick = { vm.undo(s.lastBatch) },
                        enabled = !s.loading
                    ) {
                        Text("Undo")
                    }
                }
            }
        }
        // With no plants at all, `due` is also empty, so the "All caught up" item further down is
        // skipped and only this empty state shows.
        if (snapshot.plants.isEmpty()) {
            item {
                Empty(
                    "Add your first plant",
                    "Start with a photo or enter the details yourself.",
                    "Add a plant",
                    add
                )
            }
        }
        // Groups follow the order of snapshot.rooms; a due plant whose room matches no room id
        // falls into no group and is not listed.
        snapshot.rooms.forEach { room ->
            val plants = due.filter { it.room == room.id }
                .sortedWith(compareBy<Plant> { it.name })
            if (plants.isNotEmpty()) {
                // Room keys carry a "room-" prefix so they cannot clash with plant-id keys in the
                // same LazyColumn.
                item(key = "room-${room.id}") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            room.name,
                            Modifier
                                .weight(1f)
                                .semantics { heading() },
                            style = MaterialTheme.typography.titleMedium
                        )
                        TextButton(
                            onClick = { vm.selectRoom(plants.map(Plant::id)) },
                            enabled = !s.pending && !s.loading
                        ) { Text("Select room") }
                    }
                }
                // The index and group size let groupShape shape the first, middle and last cards
                // of a room as one block.
                itemsIndexed(plants, key = { _, item -> item.id }) { index, plant ->
                    PlantCard(vm, s, plant, { detail(plant.id) }, true, index, plants.size)
                }
            }
        }
        if (due.isEmpty() && snapshot.plants.isNotEmpty()) {
            item {
                Text("All caught up")
            }
        }
        // Takes the first three non-undone events in the order snapshot.care holds them.
        val recentCare = snapshot.care.filterNot { it.undone }.take(3)
        if (recentCare.isNotEmpty()) {
            item {
                Text("Recent care")
            }
            itemsIndexed(recentCare, key = { _, item -> item.id }) { index, event ->
                CareRow(event, snapshot, zone, index, recentCare.size)
            }
        }
    }
}

/**
 * Renders one plant: `actions` true gives the Today form with watering info and Water/Moist/Later
 * buttons, false gives the Plants form with species and last watering.
 */
@Composable
fun PlantCard(
    vm: PlantViewModel,
    s: ScreenState,
    p: Plant,
    open: () -> Unit,
    actions: Boolean,
    index: Int = 0,
    count: Int = 1
) {
    // Local only: set by Moist, it shows the MoistureSheet and is cleared when the sheet is
    // dismissed.
    var asking by remember { mutableStateOf(false) }
    val selected = p.id in s.selection
    val household = s.snapshot.household!!
    val overdue = p.overdue(household.timezone)
    Surface(
        shape = groupShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = if (selected) BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.primary
        ) else null
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Thumbnail + text act as a single tap-to-open target; the
                // checkbox beside it keeps the selection action with its own
                // semantics.
                Row(
                    Modifier
                        .weight(1f)
                        .clickable(
                            onClickLabel = "Open ${p.name}",
                            onClick = open
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PlantPhoto(vm, s, p, Modifier.size(52.dp))
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(p.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            // A due plant that is not yet overdue shows
                            // "Check today" instead of "0 days overdue".
                            if (actions) {
                                // For example, overdue 1 gives "1 day overdue", 3 gives "3 days
                                // overdue", and 0 gives "Check today"; overdue is a Long, hence
                                // the 1L comparison.
                                if (overdue > 0) "$overdue ${if (overdue == 1L) "day" else "days"} overdue" else "Check today"
                            } else p.species.ifBlank { "Identity not set" },
                            // Once a plant is over-due (> 0 days) we tone the
                            // subline to the error role; Check today and
                            // not-due plants stay on the muted secondary line.
                            color = when {
                                actions && overdue > 0 -> MaterialTheme.colorScheme.error
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Toggling goes through vm.select with the plant id; the border on the Surface
                // above reflects membership in s.selection.
                Checkbox(
                    checked = selected,
                    onCheckedChange = { vm.select(p.id) },
                    modifier = Modifier.semantics {
                        contentDescription = "Select ${p.name}"
                    },
                    enabled = !s.pending && !s.loading
                )
            }
            if (actions) {
                // The amount line appears only for a positive ml value.
                if (p.ml > 0) Text(
                    "About ${p.ml} ml if dry",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(shortCheck(p.tips), style = MaterialTheme.typography.bodyMedium)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    FilledTonalButton(
                        onClick = { vm.care(listOf(p.id)) },
                        enabled = !s.loading && !s.pending
                    ) {
                        Text("Water")
                    }
                    // Moist records nothing itself; it opens the moisture sheet, and the sheet's
                    // callback does the recording.
                    TextButton(
                        onClick = { asking = true },
                        enabled = !s.loading && !s.pending
                    ) { Text("Moist") }
                    // Later records a care event of kind "later" for this plant alone.
                    TextButton(
                        onClick = {
                            vm.care(listOf(p.id), "later")
                        },
                        enabled = !s.loading && !s.pending
                    ) { Text("Later") }
                }
            } else {
                // A blank lastCare counts as never watered; otherwise lastBy names who did it.
                Text(
                    if (p.lastCare.isBlank()) "No watering recorded" else "Last watered by ${p.lastBy}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    if (asking) {
        // The sheet gets the loading flag, a dismiss callback and a callback that records kind
        // "moist" with the value the sheet passes; recording does not itself close the sheet.
        MoistureSheet(
            s.loading,
            { asking = false },
            { vm.care(listOf(p.id), "moist", it) })
    }
}

/**
 * Lists every plant by room, filtered by a saveable search phrase, with drafts shown above the
 * room groups.
 */
@Composable
fun Plants(
    vm: PlantViewModel,
    s: ScreenState,
    detail: (String) -> Unit,
    add: () -> Unit,
    bottom: Dp = 0.dp
) {
    // Saveable, so the search text survives configuration changes along with the filtered list.
    var phrase by rememberSaveable { mutableStateOf("") }
    // Match the search phrase against name, species, room and location.
    val plants = s.snapshot.plants.filter { item ->
        val room =
            s.snapshot.rooms.firstOrNull { it.id == item.room }?.name ?: ""
        "${item.name} ${item.species} ${room} ${item.location}".contains(
            phrase.trim(),
            ignoreCase = true
        )
    }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 20.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The header counts every plant, not just the ones matching the search.
                    PageHeader(plantCount(s.snapshot.plants.size), "Plants")
                }
                FilledTonalButton(onClick = add) { Text("Add") }
            }
            Spacer(Modifier.height(16.dp))
            Field(phrase, { phrase = it }, "Search plants or rooms")
            Spacer(Modifier.height(12.dp))
            Connection(vm, s)
        }
        // The general empty state needs both no plants and no drafts; the search empty state needs
        // a non-blank phrase with no matches.
        if (s.snapshot.plants.isEmpty() && s.snapshot.drafts.isEmpty()) {
            item { Empty("Your plants live here", "Add a photo or enter details manually.", "Add a plant", add) }
        } else if (plants.isEmpty() && phrase.isNotBlank()) {
            // Search-specific empty: tell the user no plants matched their
            // query and offer to clear it.
            item {
                Text(
                    text = "No plants match “$phrase”.",
                    modifier = Modifier.padding(top = 24.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                TextButton(onClick = { phrase = "" }) { Text("Clear") }
            }
        }
        // Drafts are not filtered by the search phrase and always list in snapshot order.
        if (s.snapshot.drafts.isNotEmpty()) {
            item { Text("Drafts") }
            itemsIndexed(
                s.snapshot.drafts,
                key = { _, item -> "draft-${item.id}" }
            ) { _, draft ->
                DraftCard(vm, s, draft) { detail(draft.id) }
            }
        }
        // Unlike Today, plants within a room are not re-sorted; they keep snapshot order.
        s.snapshot.rooms.forEach { room ->
            val roomPlants = plants.filter { it.room == room.id }
            if (roomPlants.isNotEmpty()) {
                item(key = "room-${room.id}") {
                    SectionTitle(room.name)
                }
                itemsIndexed(
                    roomPlants,
                    key = { _, item -> item.id }
                ) { index, plant ->
                    PlantCard(vm, s, plant, { detail(plant.id) }, false, index, roomPlants.size)
                }
            }
        }
    }
}

/**
 * Shows one care event as "<plant> <kind label>" with an optional member name and the time in the
 * household zone.
 */
@Composable
fun CareRow(event: Care, snapshot: Snapshot, zone: String, index: Int, count: Int) {
    // The plant may since have been archived or still be a draft; the event keeps its name as well.
    val plant = (snapshot.plants + snapshot.archived + snapshot.drafts).firstOrNull { it.id == event.plant }?.name ?: event.name
    // Gives "Name · " when the event's user is a known member, otherwise an empty prefix, so the
    // line starts with the time.
    val by = snapshot.members.firstOrNull { it.id == event.user }?.let { "${it.name} · " }.orEmpty()
    // In the household's zone and in English, like Today's date: "Monday, 3 March, 09:15".
    val time = DateTimeFormatter.ofPattern("EEEE, d MMMM, HH:mm", Locale.ENGLISH).format(instant(event.at).atZone(ZoneId.of(zone)))
    Surface(shape = groupShape(index, count), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        ListItem(
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = { Text("$plant ${careLabel(event.kind)}") },
            supportingContent = { Text(by + time) }
        )
    }
}

/**
 * Shows a draft with the status of the first job tied to it; with no job, or an unrecognised
 * status, it reads as an unsaved draft.
 */
@Composable
fun DraftCard(vm: PlantViewModel, s: ScreenState, draft: Plant, open: () -> Unit) {
    val job = s.snapshot.jobs.firstOrNull { it.plant == draft.id }
    // The whole card opens the draft through Surface's onClick overload, and groupShape(0, 1)
    // gives every draft a standalone shape.
    Surface(open, shape = groupShape(0, 1), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        ListItem(
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = { Text(draft.name.ifBlank { "Unnamed plant" }) },
            supportingContent = {
                Text(
                    when (job?.status) {
                        "processing" -> "Filling in details…"
                        "failed" -> job?.error.orEmpty().ifBlank { "Details could not be filled in." }
                        else -> "Draft · not saved yet"
                    },
                    color = if (job?.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            // A failed job runs again with what it had, through vm.ai.
            trailingContent = if (job?.status == "failed") {
                { TextButton({ vm.ai(draft.id) }, enabled = !s.loading) { Text("Try again") } }
            } else null
        )
    }
}
