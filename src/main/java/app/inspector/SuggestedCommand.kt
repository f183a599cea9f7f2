/*
 * Holds one suggestion: its display label, call source and primary flag.
 */
package app.inspector

data class SuggestedCommand(
    val label: String,
    val source: String,
    val isPrimary: Boolean = false,
)
