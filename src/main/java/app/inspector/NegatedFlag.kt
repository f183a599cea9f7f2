/*
 * Returns the inverse of the given flag; the suspend modifier adds no suspension point.
 */
package app.inspector

private suspend fun negatedFlag(x: Boolean): Boolean = !x
