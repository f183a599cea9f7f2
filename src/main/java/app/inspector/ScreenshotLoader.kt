/*
 * Turns a driver capture into inspector state: decodeScreen publishes the decoded PNG screenshot
 * and the flattened hierarchy, while refresh updates only the nodes.
 */
package app.inspector

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * Captures screen + hierarchy, decodes screenshot and updates node list.
 */
class ScreenshotLoader(
    private val state: InspectorState,
) {
    fun decodeScreen(driver: Driver, timeoutMs: Long) {
        val dump = driver.capture(timeoutMs)

        val png = dump.screenshot()
        val image = png?.let { ImageIO.read(ByteArrayInputStream(it)) }
        if (image != null) state.updateScreenshot(image)

        // Nodes are applied before the throw, so the hierarchy still updates when the screenshot
        // is missing or cannot be decoded.
        applyDump(dump)
        if (image == null) {
            val desc = if (png == null) "The driver read no screen"
            else "Failed to decode the driver's screen PNG (${png.size} bytes)"
            // desc is always set, and the dump's message, when present, follows it after "; ".
            throw HierarchyException(listOfNotNull(desc, dump.message).joinToString("; "))
        }
    }

    fun refresh(driver: Driver, timeoutMs: Long) {
        applyDump(driver.dump(timeoutMs))
    }

    private fun applyDump(dump: DumpResult) {
        // Without a root, the nodes and count are cleared, but the labels keep their previous
        // value.
        val root = dump.root
            ?: run {
                state.nodes.value = emptyList()
                state.nodeCount.value = 0
                state.setStatus(dump.message ?: "UI hierarchy dump returned empty")
                return
            }

        state.clearMessages()
        val source = when (dump.source) {
            DumpSource.A -> "UIAutomator"
            DumpSource.B -> "In-app SDK"
        }
        NodeStatePublisher.publishNodes(
            state,
            HierarchyFlattener.flatten(root),
            source,
        )
    }
}
