package app.inspector

import kotlin.time.Duration.Companion.seconds

/** Caches the focused Android window (`dumpsys window` parsing). */
class FocusedWindowCache(
    private val executor: DriverCallback,
) {
    // Last result paired with the time it was taken.
    @Volatile
    private var cached: Pair<String?, Long>? = null

    fun getFocusedWindow(): String? {
        // A result under 750 ms old is reused, even a null one, so repeated calls skip the dumpsys
        // round trip.
        cached?.let { (window, checkedAt) ->
            if (System.currentTimeMillis() - checkedAt < 750L) return window
        }

        // Command or parse failures become null and are cached like a real answer; a noise window
        // name also counts as no window.
        val window = runCatching {
            WindowFocusParser.parse(executor.execute("dumpsys window", DUMPSYS_TIMEOUT).stdout).focusedWindow
        }.getOrNull()?.takeIf { !NoiseFilter.isNoise(it) }
        cached = window to System.currentTimeMillis()
        return window
    }

    companion object {
        private val DUMPSYS_TIMEOUT = 5.seconds
    }
}
