package app.inspector

private fun formatCall(command: String, args: String): String = "$command($args)"

/** Returns a list of suggested commands for the given node. */
fun suggestCommands(node: UiNode): List<SuggestedCommand> {
    val suggestions = mutableListOf<SuggestedCommand>()

    // ── Primary actions based on node type ────────────────────────

    if (node.isEditable()) {
        addInputCommands(node, suggestions)
    } else if (node.isClickable()) {
        suggestions.add(SuggestedCommand("tap", formatCall("tap", describeNode(node)), isPrimary = true))
        suggestions.add(SuggestedCommand("assertVisible", formatCall("assertVisible", describeNode(node)), false))
        suggestions.add(SuggestedCommand("longPress", formatCall("longPress", describeNode(node)), false))
    } else {
        // Non-interactive: offer assertions + optional tap
        suggestions.add(
            SuggestedCommand("assertVisible", formatCall("assertVisible", describeNode(node)), isPrimary = true)
        )
        suggestions.add(SuggestedCommand("tap", formatCall("tap", describeNode(node)), false))

        if (node.text().isNotBlank()) {
            suggestions.add(SuggestedCommand("copyText", formatCall("copyText", describeNode(node)), false))
        }
    }

    // ── Alternative selector forms for flexibility ────────────────

    addAlternateSelectors(node, suggestions)

    // ── Scroll actions ────────────────────────────────────────────

    if (node.isScrollable()) {
        // Suggest scrollTo, targeting the text when the node has text but no test tag
        val scrollsTo = if (node.testTag().isBlank() && node.text().isNotBlank()) {
            toQuotedLiteral(node.text())
        } else {
            "\"element\""  // placeholder selector
        }
        suggestions.add(
            SuggestedCommand(
                label = "scrollTo",
                source = formatCall("scrollTo", scrollsTo),
                isPrimary = false,
            )
        )
    }

    return suggestions
}

private fun addInputCommands(node: UiNode, suggestions: MutableList<SuggestedCommand>) {
    // Tap to focus
    suggestions.add(SuggestedCommand("tap", formatCall("tap", describeNode(node)), isPrimary = false))

    // Type text (no selector — targets focused field)
    suggestions.add(SuggestedCommand("type", formatCall("type", "\"your text\""), isPrimary = true))

    // Type with explicit selector
    val selector = primarySelector(node)
    if (selector != null) {
        val fieldName = when {
            node.label().isNotBlank() -> node.label()
            node.text().isNotBlank() -> node.text()
            node.hint().isNotBlank() -> node.hint()
            node.testTag().isNotBlank() -> node.testTag()
            else -> node.resourceId().substringAfterLast("/")
        }
        suggestions.add(
            SuggestedCommand(
                label = "type → $fieldName",
                source = formatCall("type", "\"your text\", into = $selector"),
                isPrimary = false,
            )
        )
    }

    // Type by hint/placeholder
    if (node.hint().isNotBlank() && node.label() != node.hint() && node.text() != node.hint()) {
        suggestions.add(
            SuggestedCommand(
                label = "type (hint: ${node.hint()})",
                source = formatCall("type", "\"your text\", into = label(${toQuotedLiteral(node.hint())})"),
                isPrimary = false,
            )
        )
    }

    // Assert the field exists
    suggestions.add(
        SuggestedCommand("assertVisible", formatCall("assertVisible", describeNode(node)), isPrimary = false)
    )

    // Also suggest erase
    suggestions.add(SuggestedCommand("erase", "erase(20)", isPrimary = false))
}

/** Produces a selector string for the node based on its best field. */
private fun describeNode(node: UiNode): String {
    return when {
        node.testTag().isNotBlank() -> "id(${toQuotedLiteral(node.testTag())})"
        node.text().isNotBlank() -> toQuotedLiteral(node.text())
        node.label().isNotBlank() -> "label(${toQuotedLiteral(node.label())})"
        node.resourceId().isNotBlank() -> "id(${toQuotedLiteral(node.resourceId())})"
        else -> "className(${toQuotedLiteral(node.className())})"
    }
}

/** Returns the best single selector for the node, or null if none found. */
private fun primarySelector(node: UiNode): String? {
    return when {
        node.testTag().isNotBlank() -> "id(${toQuotedLiteral(node.testTag())})"
        node.label().isNotBlank() -> "label(${toQuotedLiteral(node.label())})"
        node.text().isNotBlank() -> "label(${toQuotedLiteral(node.text())})"
        node.hint().isNotBlank() -> "label(${toQuotedLiteral(node.hint())})"
        node.resourceId().isNotBlank() -> "id(${toQuotedLiteral(node.resourceId())})"
        else -> null
    }
}

/** Adds commands with alternative selector forms for robustness. */
private fun addAlternateSelectors(node: UiNode, suggestions: MutableList<SuggestedCommand>) {
    // Use the primary command, or the first one if none is primary
    val primaryCmd = suggestions.firstOrNull { it.isPrimary } ?: suggestions.firstOrNull()
    if (primaryCmd == null || primaryCmd.label == "type") return  // type handled by addInputCommands

    // Offer a resource-id selector when the node has text and no test tag
    val byId = idFallback(node)
    if (byId != null) {
        suggestions.add(
            SuggestedCommand(
                label = "${primaryCmd.label} (by id)",
                source = formatCall(primaryCmd.label, byId),
                isPrimary = false,
            )
        )
    }

    // Add index-based variant
    if (node.index() >= 0) {
        suggestions.add(
            SuggestedCommand(
                label = "${primaryCmd.label} (index: ${node.index()})",
                source = formatCall(primaryCmd.label, "${describeNode(node)}.index(${node.index()})"),
                isPrimary = false,
            )
        )
    }
}

/** Formats a fallback selector using resource ID if available. */
private fun idFallback(node: UiNode): String? {
    if (node.text().isNotBlank() && node.resourceId().isNotBlank()) {
        if (node.testTag().isBlank()) {
            return "id(${toQuotedLiteral(node.resourceId())})"
        }
    }
    return null
}

/**
 * Converts a raw string into a quoted string-literal source fragment, escaping quotes,
 * backslashes, control characters, `$` that would start an interpolation, and `@`
 * matched by [atPattern].
 */
fun toQuotedLiteral(raw: String): String {
    val atIndices = atPattern.findAll(raw).map { it.range.first }.toSet()
    return buildString {
        append('"')
        raw.forEachIndexed { i, ch ->
            val next = raw.getOrNull(i + 1)
            when {
                ch == '"' -> append("\\\"")
                ch == '\\' -> append("\\\\")
                ch == '\n' -> append("\\n")
                ch == '\t' -> append("\\t")
                ch == '\r' -> append("\\r")
                ch == '$' && (next?.isLetter() == true || next == '_' || next == '{') ->
                    append("\\$")
                ch == '@' && i in atIndices -> append("\\@")
                else -> append(ch)
            }
        }
        append('"')
    }
}

// `@` followed by a letter or underscore, unless preceded by a letter, digit,
// underscore, backslash or hyphen (e.g. inside an e-mail address).
private val atPattern = Regex("""(?<![A-Za-z0-9_\\-])@[\p{L}_]""")
