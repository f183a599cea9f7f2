package app.inspector

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import java.awt.image.BufferedImage

/** Reactive state flows for the inspector panel. */
class InspectorState {
    val screenshot = MutableStateFlow<ImageBitmap?>(null)
    /**
     * Default size until the first screenshot; updateScreenshot replaces it with the decoded
     * image's size.
     */
    val width = MutableStateFlow(1080)
    val height = MutableStateFlow(2400)

    val nodes = MutableStateFlow<List<UiNode>>(emptyList())

    val selectedNode = MutableStateFlow<UiNode?>(null)
    val hoveredNode = MutableStateFlow<UiNode?>(null)

    val capturing = MutableStateFlow(false)
    val refreshing = MutableStateFlow(false)
    val status = MutableStateFlow<String?>(null)
    val error = MutableStateFlow<String?>(null)

    val polling = MutableStateFlow(false)

    val nodeCount = MutableStateFlow(0)

    val labels = MutableStateFlow<List<String>>(emptyList())
    val searchQuery = MutableStateFlow("")
    val hierarchyLabel = MutableStateFlow("")

    // ── Screen state ──────────────────────────────────────────────────
    val mode = MutableStateFlow(InspectorMode.A)
    val currentPackage = MutableStateFlow<String?>(null)
    val selectedLabel = MutableStateFlow<String?>(null)
    val overlay = MutableStateFlow<OverlayState?>(null)
    val details = MutableStateFlow<AppState?>(null)

    /** Shows a problem — clears any info message so only one banner is visible. */
    fun setError(message: String?) {
        error.value = message
        // Only a non-null error clears status; passing null clears just the error, so one banner
        // shows at most.
        if (message != null) status.value = null
    }

    /** Shows a neutral info message — clears any error. */
    fun setStatus(message: String?) {
        status.value = message
        // Mirrors setError: a null status leaves any error in place.
        if (message != null) error.value = null
    }

    fun clearMessages() {
        status.value = null
        error.value = null
    }

    fun updateScreenshot(image: BufferedImage) {
        width.value = image.width
        height.value = image.height
        screenshot.value = image.toComposeImageBitmap()
    }

    /** Publishes a fresh node list without touching the screenshot or other chrome. */
    fun showNodes(nodeList: List<UiNode>, hierarchyLabel: String, interactiveCount: Int = 0) {
        nodes.value = nodeList
        // Callers that omit interactiveCount reset the count to 0.
        nodeCount.value = interactiveCount
        // The hierarchy label has its own flow, so the user's search is left alone.
        this.hierarchyLabel.value = hierarchyLabel
    }
}
