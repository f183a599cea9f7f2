/*
 * Renders Banner over a live InspectorState and checks how it reacts: an error hides the status,
 * label chips filter the node list, a picked node's primary command reaches the action callback,
 * and a toggle folds the details away. Every tree arrives through NodeStatePublisher.publishNodes,
 * so each publish also shows what outlives a new tree.
 */
package app.inspector

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class BannerUiTest {
    @Test
    fun bannerPanesAndFolding() = runComposeUiTest {
        val state = InspectorState()
        val actions = mutableListOf<String>()
        setContent { MaterialTheme { Banner(state, { actions += it }) } }
        // With both set, only the error shows, prefixed by the warning sign.
        state.status.value = "all fine"
        state.error.value = "device gone"
        onNodeWithText("⚠ device gone").assertExists()
        onNodeWithText("all fine").assertDoesNotExist()

        val ok = UiNode(label = "OK", clickable = true)
        NodeStatePublisher.publishNodes(state, listOf(ok, UiNode(label = "Cancel"), UiNode(label = "OK", text = "x")), "Tree (3)")
        // The Cancel chip keeps only nodes labelled Cancel, so the list shrinks to one row; a
        // second click lifts the filter and the third node returns.
        onNodeWithTag("inspector.chip.Cancel").performClick()
        onNodeWithTag("inspector.node.0").assertTextEquals("Cancel")
        onNodeWithTag("inspector.node.1").assertDoesNotExist()
        onNodeWithTag("inspector.chip.Cancel").performClick()
        onNodeWithTag("inspector.node.2").assertExists()

        onNodeWithTag("inspector.node.0").performClick()
        // Clicking the starred primary command of the first OK node sends its source to the
        // callback.
        onNodeWithTag("inspector.command.0").assertTextContains("★", substring = true).performClick()
        assertEquals(listOf(suggestCommands(ok).single { it.isPrimary }.source), actions)

        // A new tree drops the node selection, so no commands stay listed.
        NodeStatePublisher.publishNodes(state, listOf(UiNode(label = "Cancel"), UiNode(label = "Next")), "Tree (2)")
        onNodeWithTag("inspector.command.0").assertDoesNotExist()
        onNodeWithTag("inspector.chip.Cancel").performClick()
        // The Cancel filter outlives a tree with no Cancel node and leaves the list empty, yet its
        // chip stays so a click can clear it.
        NodeStatePublisher.publishNodes(state, listOf(UiNode(label = "Next")), "Tree (1)")
        onNodeWithTag("inspector.node.0").assertDoesNotExist()
        onNodeWithTag("inspector.chip.Cancel").performClick()
        onNodeWithTag("inspector.node.0").assertTextEquals("Next")

        try {
            onNodeWithText("Hide details").performClick()
            onNodeWithTag("inspector.node.0").assertDoesNotExist()
            onNodeWithText("Show details").performClick()
            onNodeWithTag("inspector.node.0").assertExists()
        } finally {
            // Unfolds even when an assertion fails, so later tests start with details shown.
            setFolded(false)
        }
    }
}
