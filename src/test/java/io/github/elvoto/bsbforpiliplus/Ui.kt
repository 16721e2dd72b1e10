/*
 * Finds nodes of MainActivity's Compose screen by their text in the unmerged semantics tree, then
 * clicks, types into or waits for them. Every lookup rebuilds the node list after idling the main
 * looper, so it reflects broadcasts and state changes already sent.
 */
package io.github.elvoto.bsbforpiliplus

import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import io.github.elvoto.bsbforpiliplus.ui.MainActivity
import org.robolectric.Robolectric

/** Test helper: drives MainActivity's Compose screen through its semantics tree. */
class Ui {
    /**
     * Initialised before activity, so the Settings singleton is reset before the screen is
     * created.
     */
    val settings = Host.settings()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun idle() = Host.idle()

    private fun root(): SemanticsNode {
        idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The first child of the content view holds the Compose root, whose own first child is
        // cast to ViewRootForTest to reach the semantics owner.
        return (content.getChildAt(0) as ViewGroup).getChildAt(0).let { it as ViewRootForTest }.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * Depth-first, each parent before its children, so nth counts matches in tree order.
     */
    private fun all(n: SemanticsNode = root()): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * Joins the text list and any editable text with spaces, so a text field reads as its label
     * followed by its value.
     */
    private fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    fun texts(): List<String> = all().map { it.text() }.filter { it.isNotEmpty() }

    /**
     * Matches the whole text or its first part before a space, so a field is found by its label;
     * nth picks among equal matches.
     */
    private fun node(text: String, nth: Int = 0) = all().filter { it.text() == text || it.text().startsWith("$text ") }
        .getOrNull(nth) ?: error("no \"$text\" in ${texts()}")

    /** Clicks the node showing [text], or its nearest clickable ancestor. */
    fun click(text: String, nth: Int = 0) {
        var n: SemanticsNode? = node(text, nth)
        // Climbs to the first ancestor with an OnClick action; if none has one, the n!! below
        // throws.
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** Types into the nth text field. */
    fun type(nth: Int, value: String) {
        all().filter { SemanticsActions.SetText in it.config }[nth].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); idle()
    }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Waits up to 10 s for [text], for work the page does off the main thread. */
    fun await(text: String) {
        // 200 tries 50 ms apart make up the 10 s.
        repeat(200) { if (has(text)) return; Thread.sleep(50) }
        error("no \"$text\" in ${texts()}")
    }
}
