/*
 * Two Compose panes read the shared `InspectorState` flows and recompose on each change: one shows
 * the screenshot, the other the hierarchy list. The right pane filters the nodes by the search
 * query, and both chip clicks and row clicks write back to `searchQuery` and `selectedNode`. Those
 * writes recompose the list and the selected node's command list.
 */
package app.inspector

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.uiId

/** The left pane: the current screenshot, scaled to fit. */
object RowContentLayout {
    @Composable
    fun Content(state: InspectorState, modifier: Modifier) {
        // Recomposes whenever a round publishes a new screenshot; it is null until the first one.
        val image by state.screenshot.collectAsState()
        Box(modifier, contentAlignment = Alignment.Center) {
            // `Fit` keeps the aspect ratio, so the whole frame is visible inside the pane.
            image?.let { Image(it, "Screenshot", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                ?: Text("No screenshot yet")
        }
    }
}

/** The right pane: hierarchy label, label chips, the filtered node list and the selected node's commands. */
object ActionRowLayout {
    @Composable
    fun Content(state: InspectorState, onAction: (String) -> Unit, onClick: () -> Unit, modifier: Modifier) {
        val label by state.hierarchyLabel.collectAsState()
        val labels by state.labels.collectAsState()
        val query by state.searchQuery.collectAsState()
        val nodes by state.nodes.collectAsState()
        val selected by state.selectedNode.collectAsState()
        // Case-insensitive substring match on any of the five names. An empty query matches every
        // node, since every string contains "", so the whole list shows.
        val shown = nodes.filter { n -> names(n).any { it.contains(query, true) } }
        // A search whose chip is gone from the new tree keeps a chip of its own, so it stays visible and clearable.
        val chips = if (query.isEmpty() || query in labels) labels else labels + query
        // The hide-details button comes first, then the label, the chips, the list and finally the
        // commands, stacked in one column.
        Column(modifier.padding(8.dp)) {
            HideDetailsButton(onClick)
            Text(label, style = MaterialTheme.typography.titleSmall)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Clicking the active chip clears the search, and clicking any other chip replaces
                // it. For example, with query "Login", clicking "Login" sets "" and clicking "OK"
                // sets "OK".
                chips.forEach { chip ->
                    FilterChip(
                        chip == query,
                        { state.searchQuery.value = if (chip == query) "" else chip },
                        { Text(chip) },
                        uiId(Modifier.padding(end = 4.dp), "inspector.chip.$chip"),
                    )
                }
            }
            // Takes the height left over, so the command block below stays on screen however long
            // the list is.
            LazyColumn(Modifier.weight(1f)) {
                // The index is the position in the filtered list, so a row's test id changes as
                // the search changes.
                itemsIndexed(shown) { i, n ->
                    val title = names(n).firstOrNull { it.isNotBlank() } ?: "(node)"
                    // The title is the first non-blank name in `names` order (label, text, test
                    // tag, resource id, class), or "(node)" when all are blank. The selected row
                    // is found by `==` against `selectedNode`.
                    Text(
                        title,
                        uiId(Modifier, "inspector.node.$i").fillMaxWidth()
                            .background(if (n == selected) BannerTheme.selectedBackground() else Color.Transparent)
                            .clickable { state.selectedNode.value = n }.padding(4.dp),
                    )
                }
            }
            // Only a node of the current list has commands; they scroll within a bounded height, below the list.
            selected?.takeIf { it in shown }?.let { n ->
                Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                    // Primary commands get a star and bold text. A click passes the command's
                    // source to `onAction`.
                    suggestCommands(n).forEachIndexed { i, c ->
                        Text(
                            (if (c.isPrimary) "★ " else "") + "${c.label}: ${c.source}",
                            uiId(Modifier, "inspector.command.$i").fillMaxWidth().clickable { onAction(c.source) }.padding(4.dp),
                            fontWeight = if (c.isPrimary) FontWeight.Bold else null,
                        )
                    }
                }
            }
        }
    }

    /** What the list shows of a node and the search matches, best first. */
    private fun names(n: UiNode) = listOf(n.label(), n.text(), n.testTag(), n.resourceId(), n.className())
}
