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
 * [isCoolingDown] is true for its next [SKIPPED_ROUNDS] rounds, whatever the poll interval, then
 * one more failure pauses again. A failure for another app id starts a new count; [reset] (a
 * success) clears it.
 */
class Cooldown {
    private var target: String? = null
    private var failures = 0
    private var skips = 0

    /** Asked once a round: true while [appId]'s round is to be skipped, which counts it as skipped. */
    @Synchronized
    fun isCoolingDown(appId: String?): Boolean {
        if (appId != target || skips == 0) return false
        skips--
        return true
    }

    @Synchronized
    fun record(appId: String?) {
        if (appId != target) reset()
        target = appId
        if (++failures >= LIMIT) skips = SKIPPED_ROUNDS
    }

    @Synchronized
    fun reset() {
        failures = 0
        skips = 0
    }

    private companion object {
        const val LIMIT = 3
        const val SKIPPED_ROUNDS = 3
    }
}
