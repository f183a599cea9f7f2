package app.inspector

/** Derives the clickable label chips shown in the inspector panel. */
object NodeLabels {

    /**
     * Returns a flat list of distinct usable node labels.
     * Sorted by occurrence count descending so the most-repeated labels are first.
     */
    fun labelsFor(nodes: List<UiNode>): List<String> {
        if (nodes.isEmpty()) return emptyList()

        // Duplicates collapse to one entry each, and the stable sort keeps labels with equal
        // counts in first-seen order. For example, A,B,B gives B,A.
        return nodes
            .asSequence()
            .map(::nodeLabel)
            .filter(::isLabelUsable)
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
    }

    private fun nodeLabel(node: UiNode): String = node.label()

    private fun isLabelUsable(label: String): Boolean {
        return label.isNotBlank() && !NoiseFilter.isNoise(label)
    }
}
