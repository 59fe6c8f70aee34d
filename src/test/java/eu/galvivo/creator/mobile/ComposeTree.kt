package eu.galvivo.creator.mobile

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** Reads and clicks Compose screens through their semantics, as a person would by their texts. */
object ComposeTree {
    // Robolectric draws nothing, and Compose measures pending changes (such as a lazy list's new
    // items) on draw: each read measures first, as the Compose test rule does.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(view: View): List<ViewRootForTest> = found(view).onEach { it.measureAndLayoutForTest() }

    private fun found(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { found(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    @JvmStatic fun texts(view: View): List<String> =
        roots(view).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.map { text(it) }.filter { it.isNotEmpty() }

    /** Clicks the first clickable node whose merged text holds [label]; false when there is none. */
    @JvmStatic fun click(view: View, label: String): Boolean {
        val node = roots(view).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
            .firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && text(it).contains(label) } ?: return false
        return node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false
    }

    /** Types [text] into the text field described as [description]; false when there is none. */
    @JvmStatic fun type(view: View, description: String, text: String): Boolean {
        val node = roots(view).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
            .firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true && it.config.getOrNull(SemanticsActions.SetText) != null } ?: return false
        return node.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) ?: false
    }
}
