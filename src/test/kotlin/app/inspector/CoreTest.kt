/*
 * Checks the pure helpers behind the inspector: commands suggested per node kind, quoting text
 * into script literals, label chips ordered by frequency, the pair filters, and what publishing
 * nodes writes into InspectorState.
 */
package app.inspector

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CoreTest {
    /**
     * single fails the test unless exactly one suggestion is marked primary.
     */
    private fun primaryOf(node: UiNode) = suggestCommands(node).single { it.isPrimary }

    @Test
    fun `each kind of node gets one primary command and selectors in order`() {
        val field = UiNode(label = "Email", hint = "you@mail", resourceId = "app:id/email", editable = true, index = 2)
        assertEquals("type(\"your text\")", primaryOf(field).source)
        assertEquals(
            listOf("tap(label(\"Email\"))", "type(\"your text\")", "type(\"your text\", into = label(\"Email\"))",
                "type(\"your text\", into = label(\"you@mail\"))", "assertVisible(label(\"Email\"))", "erase(20)"),
            suggestCommands(field).map { it.source },
        )
        val button = UiNode(text = "Buy", resourceId = "app:id/buy", clickable = true, index = 0)
        assertEquals("tap(\"Buy\")", primaryOf(button).source)
        // After the first three commands of a clickable node come the selectors: the fourth taps
        // by resource id, the fifth by index.
        assertEquals(listOf("tap (by id)", "tap (index: 0)"), suggestCommands(button).drop(3).map { it.label })
        assertEquals("tap(id(\"app:id/buy\"))", suggestCommands(button)[3].source)
        val list = UiNode(text = "Items", scrollable = true)
        assertEquals("scrollTo(\"Items\")", suggestCommands(list).last().source)
        val tagged = UiNode(testTag = "feed", text = "Items", scrollable = true)
        // A test tag changes the scroll target, so the text Items is no longer used.
        assertEquals("scrollTo(\"element\")", suggestCommands(tagged).last().source)
        val plain = UiNode(className = "android.view.View")
        assertEquals("assertVisible(className(\"android.view.View\"))", primaryOf(plain).source)
        // With no label, text, id or flags, the node gets just two commands.
        assertEquals(2, suggestCommands(plain).size)
    }

    @Test
    fun `quoted literals escape what would change their meaning`() {
        // A dollar sign is escaped before a name or brace, where it would start a template, but
        // not before a digit.
        assertEquals("\"\\\$name \\\${x} \$5\"", toQuotedLiteral("\$name \${x} \$5"))
        // Only a leading at sign is escaped; one inside the text stays.
        assertEquals("\"\\@user a@b.com\"", toQuotedLiteral("@user a@b.com"))
        assertEquals("\"say \\\"hi\\\" \\\\ \\n\"", toQuotedLiteral("say \"hi\" \\ \n"))
    }

    @Test
    fun `labels are ordered by count and noise is left out`() {
        val nodes = listOf("A", "B", "B", "", "StatusBar", "NotificationShade", "—", "C", "A", "B").map { UiNode(label = it) }
        // B occurs three times, A twice and C once; the blank label, StatusBar, NotificationShade
        // and the dash give no chip.
        assertEquals(listOf("B", "A", "C"), NodeLabels.labelsFor(nodes))
        assertEquals(emptyList(), NodeLabels.labelsFor(emptyList()))
    }

    @Test
    fun `pair filters skip unchanged, forced and flagged pairs`() {
        // An unchanged value yields null, a null previous value counts as a change, and force
        // drops even a changed pair.
        assertNull(PairFilters.keepPairIfChanged("a" to "x", "a", "x", force = false))
        assertEquals("a" to "x", PairFilters.keepPairIfChanged("a" to "x", "a", null, force = false))
        assertNull(PairFilters.keepPairIfChanged("a" to "y", "a", "x", force = true))
        assertNull(PairFilters.keepPairIfNotFlagged("a" to "x", hierarchyFetchError = true))
        assertEquals("a" to "x", PairFilters.keepPairIfNotFlagged("a" to "x", hierarchyFetchError = false))
    }

    @Test
    fun `publishing nodes counts interactive ones, builds chips and keeps the search`() {
        val state = InspectorState().apply { searchQuery.value = "Buy" }
        val nodes = listOf(UiNode(label = "Buy", clickable = true), UiNode(label = "Buy"), UiNode(label = "Cart", scrollable = true))
        NodeStatePublisher.publishNodes(state, nodes, "UIAutomator")
        // Two of the three nodes are clickable or scrollable, the two Buy nodes share one chip,
        // and the query set beforehand is kept.
        assertEquals(2, state.nodeCount.value)
        assertEquals(listOf("Buy", "Cart"), state.labels.value)
        assertEquals("UIAutomator", state.hierarchyLabel.value)
        assertEquals("Buy", state.searchQuery.value)
    }
}
