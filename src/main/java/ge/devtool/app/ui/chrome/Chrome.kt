package ge.devtool.app.ui.chrome

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The edge of the window a side panel folds to. */
enum class SidePanelEdge { End }

/** Fills a folded panel's strip; the label reads along the strip. */
@Composable
fun SidePanelExpandButton(label: String, edge: SidePanelEdge, onClick: () -> Unit) {
    Box(Modifier.fillMaxSize().clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(
            label,
            Modifier.wrapContentSize(unbounded = true).rotate(90f),
            softWrap = false,
        )
    }
}

/** A labelled button on the panel's [edge] that folds the panel. */
@Composable
fun SidePanelCollapseButton(edge: SidePanelEdge, label: String, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        TextButton(onClick) { Text(label) }
    }
}

/** The width of a folded panel's strip. */
fun sidePanelWidth(): Dp = 32.dp

/** Tags [modifier] with [id] so tests can find the element. */
fun uiId(modifier: Modifier, id: String): Modifier = modifier.testTag(id)
