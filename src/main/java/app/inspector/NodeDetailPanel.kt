package app.inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.SidePanelCollapseButton
import ge.devtool.app.ui.chrome.SidePanelEdge
import ge.devtool.app.ui.chrome.SidePanelExpandButton
import ge.devtool.app.ui.chrome.sidePanelWidth
import ge.devtool.app.ui.chrome.uiId

/**
 * Whether the node-detail (hierarchy tree) pane is folded away. Off by default, so both panes are shown.
 * Shared by the pane's fold/un-fold buttons.
 */
private var folded by mutableStateOf(false)
/**
 * This reads snapshot state, so any composable that calls it during composition recomposes
 * whenever the fold flag changes.
 */
internal val isFolded: Boolean get() = folded
/**
 * The flag lives at file level, so every TwoPaneRow shares one fold state, and writing it
 * recomposes all of them.
 */
@JvmName("updateFolded") // the delegated `folded` property already has a JVM setter named setFolded
internal fun setFolded(value: Boolean) { folded = value }

/**
 * The two-pane layout: the left pane (the stream or, while composing, the compose form) and the right pane
 * (the node-detail / hierarchy tree) sit side-by-side in ~50/50 columns separated by a thin vertical divider.
 * While folded, the right pane is replaced by a full-height [ShowDetailsButton] strip that un-folds it; the second
 * pane gets a callback that re-folds it. The two panes are passed as composable slots so the caller owns what each
 * pane actually holds without this layout knowing.
 */
@Composable
fun TwoPaneRow(
    firstPane: @Composable RowScope.(Modifier) -> Unit,
    secondPane: @Composable RowScope.(Modifier, () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier) {
        // First pane (the stream / compose): weight 0.505 next to the tree, or the whole remaining row width when
        // the tree is folded. With the second pane's 0.495 the two weights sum to 1.0.
        firstPane(Modifier.weight(if (isFolded) 1f else 0.505f).fillMaxHeight())
        // The full-height vertical divider between the two panes.
        Box(Modifier.width(1.dp).fillMaxHeight().background(BannerTheme.rowBackground()))
        // The strip has a fixed width and no weight, so Row measures it first and the first pane's
        // weight of 1 takes all the width that is left.
        if (isFolded) {
            // Folded: a full-height strip with a centered label that un-folds the pane.
            ShowDetailsButton({ setFolded(false) })
        } else {
            // Un-folded: the hierarchy tree on weight 0.495, with a callback that folds it again.
            secondPane(Modifier.weight(0.495f).fillMaxHeight(), { setFolded(true) })
        }
    }
}

/** The full-height strip shown in the node-detail pane's slot while it is folded: a "Show details" expand button on a filled background. */
@Composable
private fun ShowDetailsButton(onClick: () -> Unit) {
    // The width comes from sidePanelWidth() rather than a weight, so this strip stays the same
    // size whatever the row width.
    Box(
        uiId(Modifier, "inspector.nodeDetail.folded")
            .width(sidePanelWidth())
            .fillMaxHeight()
            .background(BannerTheme.foldedBackground()),
    ) {
        SidePanelExpandButton("Show details", SidePanelEdge.End, onClick)
    }
}

/**
 * Re-folds the node-detail pane through the shared side-panel collapse button ([SidePanelCollapseButton])
 * on the end edge, labelled "Hide details".
 */
@Composable
internal fun HideDetailsButton(onClick: () -> Unit) {
    // This uses the End edge, like the expand button, so hiding and showing happen on the same
    // side.
    SidePanelCollapseButton(SidePanelEdge.End, "Hide details", onClick)
}
