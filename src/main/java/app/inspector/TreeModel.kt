package app.inspector

/** One UI element from any source (UIAutomator, in-app SDK, accessibility); bounds in screenshot pixels. */
data class UiNode(
    private val text: String = "",
    private val label: String = "",
    private val hint: String = "",
    private val testTag: String = "",
    private val resourceId: String = "",
    private val className: String = "",
    private val index: Int = -1,
    private val clickable: Boolean = false,
    private val editable: Boolean = false,
    private val scrollable: Boolean = false,
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
) {
    fun text() = text
    fun label() = label
    fun hint() = hint
    fun testTag() = testTag
    fun resourceId() = resourceId
    fun className() = className
    fun index() = index
    fun isClickable() = clickable
    fun isEditable() = editable
    fun isScrollable() = scrollable
    fun isInteractive() = clickable || editable || scrollable
}

/** A node of a dumped tree; [onScreen] is false for nodes the source reports as off screen. */
class HierarchyNode(val node: UiNode, val onScreen: Boolean = true, val children: List<HierarchyNode> = emptyList())

/** A dumped tree; [incomplete] when the source says it was cut or had not settled. */
class HierarchyRoot(val children: List<HierarchyNode>, private val incomplete: Boolean = false) {
    val nodeCount: Int get() = all().size
    val isEmpty: Boolean get() = children.isEmpty()
    fun isIncomplete() = incomplete

    internal fun all(): List<HierarchyNode> {
        val out = mutableListOf<HierarchyNode>()
        fun walk(n: HierarchyNode) { out += n; n.children.forEach(::walk) }
        children.forEach(::walk)
        return out
    }
}

object HierarchyFlattener {
    /** Every node, depth first. */
    fun flatten(root: HierarchyRoot): List<UiNode> = root.all().map { it.node }
}

object HierarchyParser {
    /** The on-screen nodes, depth first. */
    fun parse(root: HierarchyRoot): List<UiNode> = root.all().filter { it.onScreen }.map { it.node }
}

/** System windows (status bar, notification shade, navigation bar, IME, system UI) and labels that carry nothing. */
object NoiseFilter {
    private val systemWindows = Regex("(?i)statusbar|notificationshade|navigationbar|inputmethod|com\\.android\\.systemui|^keyguard|^popupwindow")

    fun isNoise(s: String): Boolean = s.none { it.isLetterOrDigit() } || systemWindows.containsMatchIn(s)
}
