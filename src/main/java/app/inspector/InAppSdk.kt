package app.inspector

import kotlinx.coroutines.flow.MutableStateFlow

/** The app's screen mode, as the in-app SDK reports it. */
enum class InspectorMode { A }

/** An overlay the app shows over its screen (its text). */
data class OverlayState(val text: String)

/** What the app says about itself: its version and current screen. */
data class AppState(val version: String, val screen: String)

/** Switches of the in-app SDK path. */
class InAppSdkFlags {
    /** While true, [InspectorDriver] leaves forwards in place and tries no recovery after a failed dump. */
    val enabled = MutableStateFlow(false)

    companion object {
        val instance = InAppSdkFlags()
    }
}

/**
 * Skips a failing target for a while: after [LIMIT] failed rounds in a row for the same app id,
 * [isCoolingDown] is true for [PAUSE_MS] (about one poll), then one more failure pauses again.
 * A failure for another app id starts a new count; [reset] (a success) clears it.
 */
class Cooldown {
    private var target: String? = null
    private var failures = 0
    private var until = 0L

    @Synchronized
    fun isCoolingDown(appId: String?): Boolean = appId == target && System.currentTimeMillis() < until

    @Synchronized
    fun record(appId: String?) {
        if (appId != target) reset()
        target = appId
        if (++failures >= LIMIT) until = System.currentTimeMillis() + PAUSE_MS
    }

    @Synchronized
    fun reset() {
        failures = 0
        until = 0L
    }

    private companion object {
        const val LIMIT = 3
        const val PAUSE_MS = 2000L
    }
}
