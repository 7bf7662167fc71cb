/*
 * Shared Compose pieces for the app's screens: text fields, a leaf mark and a plant illustration
 * drawn on a Canvas, glass surfaces, bottom sheets, grouped list rows, headers and status notices.
 * Glass is built in plantGlass, which GlassBar and PlantSheet both call in floating mode;
 * PlantSheet takes its backdrop from LocalSheetBackdrop, so a sheet shows a plain surface unless
 * an ancestor provides a HazeState. Connection, ErrorNotice and PlantPhoto read a ScreenState and
 * call into a PlantViewModel, so they redraw from that state and send actions back to the view
 * model. Pure helpers at the bottom turn list positions into corner shapes and numbers or raw text
 * into labels.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.beltatro.plantsync.data.Plant
import com.beltatro.plantsync.ui.theme.LocalDark
import com.beltatro.plantsync.ui.theme.LocalSolid
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.hazeGlass
import dev.chrisbanes.haze.glass.material3.material3
import kotlinx.coroutines.delay

/**
 * Backdrop that PlantSheet blurs behind its glass; the default null makes plantGlass fall back to
 * a flat surfaceContainerLow background.
 */
val LocalSheetBackdrop = staticCompositionLocalOf<HazeState?> { null }

/**
 * Wraps OutlinedTextField: an error message wins over the hint in the supporting slot and alone
 * sets the error colour; number only changes the keyboard type and does not filter typed text;
 * lines of 1 makes the field single-line, larger values set its minimum height.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    number: Boolean = false,
    lines: Int = 1,
    enabled: Boolean = true,
    error: String? = null,
    hint: String? = null,
    help: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = help?.let {
            {
                // The extra lambda around the button keeps trailingIcon null when no help callback
                // is given, so no icon space is reserved.
                IconButton(it) {
                    Icon(Icons.Default.Info, "About $label")
                }
            }
        },
        supportingText = (error ?: hint)?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        singleLine = lines == 1,
        minLines = lines,
        shape = RoundedCornerShape(16.dp),
    )
}

/**
 * Leaf mark and the spaced wordmark side by side, 9dp apart.
 */
@Composable
fun Brand() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        LeafMark(Modifier.size(25.dp))
        Text(
            "PLANTSYNC",
            style = MaterialTheme.typography.labelLarge,
            letterSpacing = 2.sp,
        )
    }
}

@Composable
fun LeafMark(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    // Every point is a fraction of the canvas size, so the leaf scales with whatever size the
    // modifier gives it. The outline starts near the bottom-left at 18%/82%, bulges past the left
    // edge through a control point at -5% width, reaches the tip near the top-right at 91%/8%,
    // then curves back to the start; the translucent white line is the vein.
    Canvas(modifier) {
        val leaf = Path().apply {
            moveTo(size.width * .18f, size.height * .82f)
            cubicTo(-size.width * .05f, size.height * .25f, size.width * .45f, 0f, size.width * .91f, size.height * .08f)
            cubicTo(size.width * .94f, size.height * .6f, size.width * .64f, size.height * .94f, size.width * .18f, size.height * .82f)
        }
        drawPath(leaf, primary)
        drawLine(
            Color.White.copy(alpha = .6f),
            Offset(size.width * .15f, size.height * .94f),
            Offset(size.width * .7f, size.height * .3f),
            strokeWidth = 2.dp.toPx(),
        )
    }
}

/**
 * Emits its items straight into the caller's layout with no container of its own, so they must be
 * placed inside a Column to stack.
 */
@Composable
fun Intro(title: String, subtitle: String) {
    Brand()
    Spacer(Modifier.height(32.dp))
    Text(
        title,
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.headlineLarge,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        subtitle,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
fun Botanical(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val container = MaterialTheme.colorScheme.primaryContainer
    Canvas(
        modifier
            .clip(RoundedCornerShape(30.dp))
            .background(container),
    ) {
        // The stem runs from 90% height at 57% width up to 8% height, leaning 5% of the width to
        // the left.
        val x = size.width * .57f
        val bottom = size.height * .90f
        val top = size.height * .08f
        drawCircle(
            primary.copy(alpha = .06f),
            radius = size.width * .29f,
            center = Offset(size.width * .80f, size.height * .20f),
        )
        drawLine(
            primary.copy(alpha = .65f),
            Offset(x, bottom),
            Offset(x - size.width * .05f, top),
            strokeWidth = 3.dp.toPx(),
        )
        // Leaves sit at even sixths of the stem: with top .08 and bottom .90 of the height, the
        // step is .82/6 ≈ .137, so the first leaf is at about .22 and the fifth at about .76. Even
        // indexes point right and odd ones left, and alpha rises from .30 to .70, so the lowest
        // leaf is the darkest.
        repeat(5) { index ->
            val y = top + ((bottom - top) * (index + 1) / 6f)
            val direction = if (index % 2 == 0) 1f else -1f
            val endX = x + size.width * direction * .24f
            val endY = y - size.height * .18f
            val leaf = Path().apply {
                moveTo(x, y)
                cubicTo(
                    x + size.width * direction * .12f,
                    y - size.height * .28f,
                    endX,
                    endY - size.height * .04f,
                    endX,
                    endY,
                )
                cubicTo(
                    endX,
                    y + size.height * .10f,
                    x + direction * size.width * .06f,
                    y + size.height * .08f,
                    x,
                    y,
                )
            }
            drawPath(
                leaf,
                primary.copy(alpha = .30f + index * .10f),
            )
        }
        // A faint flat oval just under the stem, from 92% to 99% of the height.
        drawOval(
            primary.copy(alpha = .12f),
            topLeft = Offset(size.width * .22f, size.height * .92f),
            size = Size(size.width * .58f, size.height * .07f),
        )
    }
}

/**
 * Turns the modifier into a glass panel. Floating panels get 24dp corners, a 5dp shadow and
 * stronger refraction, blur and highlights; non-floating ones are square with lighter settings.
 * Returns a flat background when the theme asks for solid surfaces or no backdrop is given.
 */
@Composable
fun Modifier.plantGlass(
    haze: HazeState?,
    floating: Boolean = false,
): Modifier {
    val solid = LocalSolid.current
    val dark = LocalDark.current
    val low = MaterialTheme.colorScheme.surfaceContainerLow
    val shape = RoundedCornerShape(if (floating) 24.dp else 0.dp)
    // The shadow goes on before the clip because it draws outside the shape; clipping first would
    // cut it off.
    val base = if (floating) shadow(5.dp, shape) else this
    val clipped = base.clip(shape)

    val style = GlassStyle.Regular.material3(low)
    // Keyed on every value the style reads, so it is rebuilt only when the colour, dark mode or
    // floating flag changes.
    val liquid = remember(style, low, dark, floating) {
        style.then {
            shape(shape)
            optics(
                refractionStrength = if (floating) .35f else .15f,
                blurRadius = if (floating) 6.dp else 3.dp,
                edgeWidth = 14.dp,
                dispersionStrength = .25f,
            )
            tint(low.copy(alpha = if (dark) .24f else .30f))
            specularIntensity(if (floating) .42f else .15f)
            // Only floating panels get a visible edge shadow, stronger in dark mode; flat panels
            // pass a transparent colour.
            edgeShadow(
                if (floating) {
                    Color.Black.copy(alpha = if (dark) .20f else .04f)
                } else {
                    Color.Transparent
                },
            )
            // Dark mode lowers ambient response and pushes the white point negative, while raising
            // contrast.
            ambientResponse(if (dark) .08f else .30f)
            contrast(if (dark) .08f else .02f)
            whitePoint(if (dark) -.22f else .12f)
            chromaMultiplier(1f)
        }
    }

    // Solid mode or a missing backdrop falls back to a plain surface.
    return if (!solid && haze != null) {
        clipped.hazeGlass(HazeInput.Sources(haze), liquid)
    } else {
        clipped.background(low)
    }
}

@Composable
fun GlassBar(
    haze: HazeState,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Padding comes after plantGlass, so the 12dp gap sits inside the glass rather than around it.
    Row(
        modifier = modifier
            .plantGlass(haze, floating = true)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A modal sheet that opens fully and cannot be closed while busy. Swipe-down is refused through
 * confirmValueChange, scrim and back requests are ignored in onDismissRequest, and the close
 * button is disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlantSheet(
    title: String,
    close: () -> Unit,
    busy: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // confirmValueChange is captured once by the remembered sheet state, so it reads busy through
    // this updated state; a plain capture would keep the value from the first composition.
    val currentBusy by rememberUpdatedState(busy)
    // The sheet cannot be swiped away while busy.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !currentBusy },
    )
    // The container is transparent so that only the rounded glass column below shows as the sheet
    // body.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) close() },
        sheetState = state,
        containerColor = Color.Transparent,
        // The handle is drawn inside the glass surface instead.
        dragHandle = null,
    ) {
        // Read inside the sheet content, where the composition locals of the sheet's caller apply.
        val backdrop = LocalSheetBackdrop.current
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .plantGlass(backdrop, floating = true),
        ) {
            BottomSheetDefaults.DragHandle(Modifier.align(Alignment.CenterHorizontally))
            // Scrolling plus imePadding keeps tall content and text fields reachable above the
            // on-screen keyboard.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    IconButton(close, enabled = !busy) {
                        Icon(Icons.Default.Close, "Close")
                    }
                }
                content()
            }
        }
    }
}

/**
 * Corner shape for one item in a stacked group: the first item rounds its top corners to 24dp, the
 * last its bottom ones, and all other corners are 6dp. With count 1 the single item is fully
 * rounded; with count 3, index 1 gets 6dp on all four corners.
 */
fun groupShape(index: Int, count: Int): RoundedCornerShape {
    val last = count - 1

    return RoundedCornerShape(
        topStart = if (index == 0) 24.dp else 6.dp,
        topEnd = if (index == 0) 24.dp else 6.dp,
        bottomEnd = if (index == last) 24.dp else 6.dp,
        bottomStart = if (index == last) 24.dp else 6.dp,
    )
}

@Composable
fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier
            .padding(top = 16.dp, bottom = 8.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The whole row is the toggle target, with the switch role for accessibility. The Switch gets a
 * null onCheckedChange, so it only shows the state, and every tap runs change with the flipped
 * value.
 */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    change: (Boolean) -> Unit,
) {
    ListItem(
        modifier = Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = change,
        ),
        headlineContent = { Text(label) },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
fun MoistureSheet(
    busy: Boolean,
    close: () -> Unit,
    select: (Int) -> Unit,
) {
    // Label and hint pairs; their order sets the number passed to select.
    val options = listOf(
        "Slightly moist" to "Check again in 1 day",
        "Moist" to "Check again in 2 days",
        "Very wet" to "Check again in 3 days",
    )
    // busy both disables the options and blocks dismissal through PlantSheet.
    PlantSheet("How does the soil feel?", close, busy = busy) {
        Text("Record a check without watering.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A tap passes index + 1, so 1 for the first option up to 3 for the last, then closes the
        // sheet after select returns.
        options.forEachIndexed { index, item ->
            Surface(
                onClick = { select(index + 1); close() },
                enabled = !busy,
                shape = groupShape(index, options.size),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                ListItem(
                    headlineContent = { Text(item.first) },
                    supportingContent = { Text(item.second) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}

/**
 * The eyebrow is uppercased before display; the subtitle and its spacer appear only when a
 * subtitle is given.
 */
@Composable
fun PageHeader(eyebrow: String, title: String, subtitle: String? = null) {
    Text(
        eyebrow.uppercase(),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
        letterSpacing = 1.7.sp,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        title,
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.headlineLarge,
    )
    if (subtitle != null) {
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Stacks, in order: any error notice, an offline card with a refresh action, a card for a care
 * save still awaiting confirmation, and a delayed progress bar. The retry button is disabled while
 * loading, so a second retry cannot start during one in progress.
 */
@Composable
fun Connection(vm: PlantViewModel, s: ScreenState) {
    ErrorNotice(vm, s)
    if (!s.online) {
        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)) {
            Column(Modifier.padding(16.dp)) {
                Text("Not connected", fontWeight = FontWeight.SemiBold)
                Text("Showing saved information. Shared changes need a connection.", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = vm::refreshNow) { Text("Check connection") }
            }
        }
    }
    if (s.pending) {
        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer)) {
            Column(Modifier.padding(16.dp)) {
                Text("Care save needs confirmation", fontWeight = FontWeight.Bold)
                Text("Retry safely with the same record. Please don’t water these plants again.")
                TextButton(onClick = vm::retryCare, enabled = !s.loading) { Text("Retry confirmation") }
            }
        }
    }
    // The progress bar only appears once loading takes longer than 1.5 seconds.
    var slow by remember { mutableStateOf(false) }
    // The effect restarts whenever loading flips. Resetting slow first hides the bar as soon as
    // loading ends, and if loading ends within 1.5 seconds the pending delay is cancelled, so the
    // bar never shows.
    LaunchedEffect(s.loading) {
        slow = false
        if (s.loading) { delay(1500); slow = true }
    }
    if (slow) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Any kind other than the two listed, including an empty string, reads as deferred.
 */
fun careLabel(kind: String) = when (kind) {
    "water" -> "watered"
    "moist" -> "checked"
    else -> "deferred"
}

/**
 * Shows the photo from the view model's api when it returns a URL for this plant and the current
 * file token, otherwise a leaf-mark placeholder. Both use the same 18dp clip and the caller's
 * modifier, so they take the same size.
 */
@Composable
fun PlantPhoto(vm: PlantViewModel, s: ScreenState, p: Plant, modifier: Modifier) {
    val photo = vm.api.photoUrl(p, s.fileToken)
    if (photo != null) {
        AsyncImage(
            model = photo,
            contentDescription = p.name,
            modifier = modifier.clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.primaryContainer),
            Alignment.Center,
        ) { LeafMark(Modifier.size(36.dp)) }
    }
}

/**
 * Card for an empty state, with a title, a message and one action button.
 */
@Composable
fun Empty(title: String, text: String, action: String, onAction: () -> Unit) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(text)
            Button(onAction) { Text(action) }
        }
    }
}

/**
 * Top bar with a back button, a heading title that fills the free width, and an optional action at
 * the end. enabled affects only the back button. The background is set before statusBarsPadding,
 * so the colour also fills the status bar area.
 */
@Composable
fun ScreenTop(
    title: String,
    back: () -> Unit,
    enabled: Boolean = true,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(back, enabled = enabled) { Icon(Icons.Default.ArrowBack, null) }
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        action?.invoke()
    }
}

/**
 * Chooses singular only for exactly 1: 1 gives "1 plant", while 0 and 2 give "0 plants" and "2
 * plants".
 */
fun plantCount(count: Int) = "$count ${if (count == 1) "plant" else "plants"}"

/**
 * Keeps the text before the first ". ", cuts it to 120 characters and trims it. "Water lightly.
 * Keep shaded." becomes "Water lightly", without the period. Text with no ". " is kept whole up to
 * that limit, and blank results get the default sentence.
 */
fun shortCheck(text: String): String =
    text.substringBefore(". ").take(120).trim().ifBlank {
        "Check the soil before watering."
    }

/**
 * Shows nothing when there is no error. The polite live region lets screen readers announce a new
 * message without interrupting, and Dismiss asks the view model to clear it.
 */
@Composable
fun ErrorNotice(vm: PlantViewModel, s: ScreenState) {
    s.error?.let {
        Column(
            Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(vertical = 8.dp),
        ) {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(vm::clearMessage) { Text("Dismiss") }
        }
    }
}
