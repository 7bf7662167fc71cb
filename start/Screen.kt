package com.beltatro.plantsync.start

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beltatro.plantsync.MainActivity
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Drives PlantSync as a person would: starts MainActivity, types into fields by their label, taps what shows a
 * text or a description, and reads back the text on screen (sheets and dialogs included).
 */
class Screen(private val rule: ComposeTestRule, private val updateServer: String) {
    val context: Context = ApplicationProvider.getApplicationContext()
    var activity: ActivityScenario<MainActivity>

    init {
        // Robolectric gives each test a new Application, but the ViewModel factory keeps the first one it saw (and its preferences).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider likewise keeps the first test's cache folder as the root of its Uris.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity = launch()
    }

    /** Starts MainActivity, with the app's preferences cleared first or not, pointed at the update stand-in. */
    private fun launch(clear: Boolean = false): ActivityScenario<MainActivity> {
        context.getSharedPreferences("plantsync", Context.MODE_PRIVATE).edit().apply { if (clear) clear() }.putString("updateServer", updateServer).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { settle() }
    }

    /** Lets the app's requests to the stand-in finish and the screen recompose. */
    fun settle(rounds: Int = 6) = repeat(rounds) { rule.waitForIdle(); Thread.sleep(60) }

    private fun nodes(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = false).fetchSemanticsNodes().size

    private fun find(what: String): SemanticsNodeInteraction {
        val (label, index) = what.substringBeforeLast("#").trim() to (what.substringAfterLast("#", "0").toIntOrNull() ?: 0)
        val matcher = if (label.startsWith("~")) hasContentDescription(label.drop(1), substring = true) else hasText(label, substring = false)
        val clickable = matcher and hasClickAction()
        if (nodes(matcher) <= index) reveal(matcher)
        return if (nodes(clickable) > index) rule.onAllNodes(clickable)[index] else rule.onAllNodes(matcher)[index]
    }

    fun has(text: String) = nodes(hasText(text, substring = true)) + nodes(hasContentDescription(text, substring = true)) > 0 ||
        reveal(hasText(text, substring = true))

    /** Scrolls a list that holds the node not yet laid out until it is, as a person scrolls; true when one did. */
    private fun reveal(matcher: SemanticsMatcher): Boolean = rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
        .any { runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }.isSuccess }

    /** Waits (up to 10 s) until some node shows the text. */
    fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed. Screen:\n${text()}" }
            settle(1)
        }
    }

    fun click(what: String) {
        find(what).apply { runCatching { performScrollTo() } }.performClick(); settle()
    }

    fun type(label: String, value: String) {
        rule.onAllNodes(hasSetTextAction() and hasText(label))[0].apply { runCatching { performScrollTo() } }.performTextReplacement(value); settle()
    }

    /** The text of every window, top to bottom; [tappable], label: value for fields, (x) for a checked box. */
    fun text(): String = buildString {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> walk(root, this) }
    }

    private fun walk(node: SemanticsNode, out: StringBuilder) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
        val field = c.getOrNull(SemanticsProperties.EditableText)?.text
        val description = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
        val state = c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it.name == "On") "(x) " else "( ) " } ?: ""
        val line = when {
            field != null -> "$texts: $field"
            texts.isNotEmpty() -> texts
            description.isNotEmpty() && state.isNotEmpty() -> description
            else -> ""
        }
        if (line.isNotEmpty()) out.append(state).append(if (c.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) && field == null) "[$line]" else line).append('\n')
        node.children.forEach { walk(it, out) }
    }

    /** Writes each window's picture to target/<name>.png (sheets as <name>-1.png, ...). */
    fun shot(name: String) = rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.map { i ->
        File("target/${name}${if (i == 0) "" else "-$i"}.png").also { file ->
            file.outputStream().use { rule.onAllNodes(isRoot())[i].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Answers the photo picker the app has just opened with this image, as the picker does: a content Uri. */
    fun photo(image: ByteArray) {
        val file = File(context.cacheDir, "photos/picked-${image.contentHashCode()}.jpg").apply { parentFile!!.mkdirs(); writeBytes(image) }
        val uri = FileProvider.getUriForFile(context, "com.beltatro.plantsync.files", file)
        activity.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
        settle()
    }

    /** Runs each non-blank line as a step, printing what show and shot give. */
    fun steps(lines: String, server: String = "") = lines.lines().filter { it.isNotBlank() && !it.trim().startsWith("#") }
        .forEach { println("> $it"); run(it.replace("\$SERVER", server)) { out -> println(out) } }

    /** Runs one line of a steps file: type Label=value, click text (or ~description, #n for the n-th), wait text, photo FILE, paste Label (the copied text), show, shot name, back, recreate, newphone (the app anew, as on another phone). */
    fun run(step: String, out: (String) -> Unit) {
        val (verb, arg) = step.trim().substringBefore(' ') to step.trim().substringAfter(' ', "")
        when (verb) {
            "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
            "click" -> click(arg)
            "photo" -> photo(File(arg).readBytes())
            "wait" -> waitFor(arg)
            "show" -> out(text())
            "shot" -> shot(arg.ifBlank { "screen" }).forEach { out("wrote $it") }
            "back" -> { activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }
            "recreate" -> { activity.recreate(); settle() }
            "paste" -> type(arg, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
            "newphone" -> { activity.close(); activity = launch(clear = true) }
            "sleep" -> { Thread.sleep(arg.toLong()); settle() }
            else -> error("Unknown step: $step")
        }
    }
}
