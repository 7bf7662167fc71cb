package com.beltatro.plantsync.start

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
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
import androidx.compose.ui.test.performSemanticsAction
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
import java.time.Duration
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
        val matcher = (if (label.startsWith("~")) hasContentDescription(label.drop(1), substring = true) else hasText(label, substring = false)) and inTopWindow()
        val clickable = matcher and hasClickAction()
        if (nodes(matcher) <= index) reveal(matcher)
        return if (nodes(clickable) > index) rule.onAllNodes(clickable)[index] else rule.onAllNodes(matcher)[index]
    }

    fun has(text: String) = nodes(hasText(text, substring = true)) + nodes(hasContentDescription(text, substring = true)) > 0 ||
        reveal(hasText(text, substring = true))

    /** Scrolls a list that holds the node not yet laid out until it is, as a person scrolls; true when one did. */
    private fun reveal(matcher: SemanticsMatcher): Boolean = rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
        .any { runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }.isSuccess }

    /** The window that takes taps and keys, as on a phone: the topmost focusable one (an open sheet, dialog or menu, else the app's). */
    @Suppress("UNCHECKED_CAST")
    private fun topWindow(): View = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null).let { global ->
        (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>)
            .last { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
    }

    /** Nodes of the topmost window only: while a sheet or dialog is open, taps and typing reach nothing behind it. */
    private fun inTopWindow(): SemanticsMatcher = topWindow().let { top -> SemanticsMatcher("in the topmost window") { (it.root as? ViewRootForTest)?.view?.rootView === top } }

    /**
     * Scrolls the node into view and, where something drawn over its list (the floating bottom bar) would take a tap
     * on it, on to the middle of the list, as a person does before tapping; fails if it can't be brought clear.
     */
    private fun reach(node: SemanticsNodeInteraction): SemanticsNodeInteraction {
        runCatching { node.performScrollTo() }
        val target = node.fetchSemanticsNode()
        val list = generateSequence(target.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return node
        if (over(target, list) != null) {
            val (dx, dy) = target.boundsInRoot.center - list.boundsInRoot.center
            rule.onNode(SemanticsMatcher("list") { it.id == list.id }).performSemanticsAction(SemanticsActions.ScrollBy) { it(dx, dy) }
            settle()
        }
        over(node.fetchSemanticsNode(), list)?.let { error("A tap on it would reach what is drawn over it: ${it.config}") }
        return node
    }

    /** What a tap on the target's centre reaches instead: a tappable node drawn after (over) the target's list. */
    private fun over(target: SemanticsNode, list: SemanticsNode): SemanticsNode? {
        val drawn = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { drawn += node; node.children.forEach(::walk) }
        walk(generateSequence(target) { it.parent }.last())
        val after = drawn.indexOfLast { n -> generateSequence(n) { it.parent }.any { it.id == list.id } } + 1
        return drawn.drop(after).firstOrNull { SemanticsActions.OnClick in it.config && target.boundsInRoot.center in it.touchBoundsInRoot }
    }

    /** Waits (up to 10 s) until some node shows the text. */
    fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed. Screen:\n${text()}" }
            settle(1)
        }
    }

    fun click(what: String) {
        reach(find(what)).performClick(); settle()
    }

    fun type(label: String, value: String) {
        reach(rule.onAllNodes(hasSetTextAction() and hasText(label) and inTopWindow())[0]).performTextReplacement(value); settle()
    }

    /** Lets the app's own time pass as well as the real one: Compose's clock (a snackbar's duration) and the main looper's. */
    fun sleep(ms: Long) {
        generateSequence(ms) { it - 100 }.takeWhile { it > 0 }.map { minOf(it, 100) }
            .forEach { rule.mainClock.advanceTimeBy(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it)); Thread.sleep(it) }
        settle()
    }

    /** Back, as the phone's back gesture gives it: to the topmost window, so an open sheet or dialog closes first. */
    fun back() {
        topWindow().run { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        settle()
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
            "back" -> back()
            "recreate" -> { activity.recreate(); settle() }
            "paste" -> type(arg, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
            "newphone" -> { activity.close(); activity = launch(clear = true) }
            "sleep" -> sleep(arg.toLong())
            else -> error("Unknown step: $step")
        }
    }
}
