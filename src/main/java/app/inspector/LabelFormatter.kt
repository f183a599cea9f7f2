/*
 * Formats a label with its count in parentheses, e.g. "Home (3)".
 */
package app.inspector

object LabelFormatter {
    fun withCount(label: String, count: Int): String = "$label ($count)"
}
