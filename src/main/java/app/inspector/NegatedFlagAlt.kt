/*
 * Returns the inverse of the given flag, with the same body as negatedFlag.
 */
package app.inspector

private suspend fun negatedFlagAlt(x: Boolean): Boolean = !x
