/*
 * Renders a labelled dropdown: a button shows the label of the key matching the current value, and
 * toggling it reveals a height-capped lazy list drawn by one shared row renderer. The renderer
 * holds the items, the callback, the expansion flag and the value, so a tap both reports the
 * chosen key and collapses the list through that shared flag.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the choice dropdown: selects the item's key and closes the list; the current value gets a check mark.
private class ChoiceItemContent(
    private val items: List<Pair<String, String>>,
    private val onChange: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val value: String,
    private val colors: NexusColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list, which counts from 0 up to items.size, so it always
        // falls inside items.
        val pair = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChange(pair.first); expanded.value = false }
                .heightIn(min = 48.dp)
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
                    Text(text = pair.second, modifier = Modifier.weight(1f), fontSize = 13.sp)
                    // This compares keys, not labels, so with duplicate keys every matching row
                    // shows the mark.
                    if (pair.first == value) {
                        Text(text = "✓", color = colors.mint)
                    }
                }
    }
}

/** A choice: a button with the current label; a tap lists the rows below it, and a row picks its key. */
@Composable
internal fun NexusChoice(title: String, items: List<Pair<String, String>>, value: String, onChange: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // Shows the first label whose key equals value, or a dash when none matches or items is empty;
    // for example, value "b" in [("a","One"),("b","Two")] gives "title: Two".
    NexusSecondary("$title: ${items.firstOrNull { it.first == value }?.second ?: "-"}", { expanded.value = !expanded.value }, Modifier.fillMaxWidth())
    if (expanded.value) {
        val row = ChoiceItemContent(items, onChange, expanded, value, LocalNexusColors.current)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) { items(items.size) { row(this, it) } }
    }
}
