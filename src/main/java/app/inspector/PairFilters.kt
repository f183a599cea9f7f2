package app.inspector

/**
 * Tiny pure helpers that return `null` when a pair should be skipped.
 */
object PairFilters {
    /**
     * Keep [pair] only when [force] is not set and it differs from the
     * `(lastKey, lastTag)` pair. Returns `null` otherwise, and when
     * [pair] is null too.
     */
    fun keepPairIfChanged(
        pair: Pair<String, String>?,
        lastKey: String,
        lastTag: String?,
        force: Boolean,
    ): Pair<String, String>? = pair?.takeIf {
        // A set force always yields null. Otherwise the pair is dropped only when both parts equal
        // the last ones. For example, ("a","x") with lastKey "a" and lastTag "x" gives null, and a
        // null lastTag never equals a tag.
        !force && (it.first != lastKey || it.second != lastTag)
    }

    /**
     * Pass [pair] through unless [hierarchyFetchError] is set; returns
     * null in that case.
     */
    fun keepPairIfNotFlagged(
        pair: Pair<String, String>?,
        hierarchyFetchError: Boolean,
    ): Pair<String, String>? = pair.takeIf { !hierarchyFetchError }

    /** `true` unless [hierarchyFetchError] is set. */
    fun isNotFlagged(hierarchyFetchError: Boolean): Boolean = !hierarchyFetchError

}
