/*
 * Publishes a node list to the inspector state, along with its count of interactive nodes and the
 * derived label chips.
 */
package app.inspector

/** Publishes node inventory into [InspectorState]. */
object NodeStatePublisher {
    fun publishNodes(state: InspectorState, nodeList: List<UiNode>, hierarchyLabel: String) {
        val interactiveCount = nodeList.count(UiNode::isInteractive)
        state.showNodes(nodeList, hierarchyLabel, interactiveCount)
        state.labels.value = NodeLabels.labelsFor(nodeList)
    }
}
