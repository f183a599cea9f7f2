package app.inspector

import ge.devtool.app.storage.AppLogger

/**
 * Translates [DriverRepository]'s state into the inspector's
 * banner text. Each branch handles a different combination of:
 *
 *  - cached `statusFlow` (a message shown as-is),
 *  - `isWaiting` (a run is active — wait for its Driver),
 *  - `isPending` (watchdog auto-recovering — hold the banner),
 *  - `isStarting` (Driver starting — show progress, skip the AX Bridge
 *    fallback),
 *  - fewer than 3 consecutive failures while connected (retry).
 */
class DeviceHierarchyStatus(
    private val isPhysicalDevice: Boolean,
    private val statusReporter: InspectorState,
) {
    /**
     * Try to surface a status/error banner based on the current Driver
     * state. Returns `true` if the current state was handled here;
     * `false` if the Driver is neither starting, recovering nor connected.
     */
    fun refreshBanner(): Boolean {
        val status = DriverRepository.statusFlow.value
        // The first match wins, so a cached statusFlow message overrides every flag below it.
        when {
            status != null -> statusReporter.setStatus(status)
            DriverRepository.isWaiting -> statusReporter.setError(
                "⏳ A run is active: shown once the run's Driver answers for this device, or when the run ends",
            )
            DriverRepository.isPending -> {
                AppLogger.d("Inspector", "captureHierarchyIos: WDA auto-recovering, holding banner")
                statusReporter.setError("⏳ Driver stopped responding — auto-restarting runner…")
            }
            DriverRepository.isStarting -> {
                AppLogger.d("Inspector", "captureHierarchyIos: WDA starting, skipping AX Bridge fallback")
                statusReporter.setError(
                    when {
                        isPhysicalDevice -> "⏳ Building & launching Driver on device — first build can take 30–90s…"
                        else -> "⏳ Starting Driver…"
                    },
                )
            }
            // While connected with fewer than 3 failures, nothing is shown, yet the method still
            // returns true. For example, count 2 only logs, while count 3 reaches
            // reportRepeatedFailures.
            DriverRepository.isConnected && DriverRepository.consecutiveFailures < 3 -> {
                // Below the failure threshold — just log and retry later.
                AppLogger.d("Inspector", "captureHierarchyIos: WDA active but request failed (${DriverRepository.consecutiveFailures} consecutive), will retry")
            }
            // This is reached only when connected and count is 3 or more.
            DriverRepository.isConnected -> reportRepeatedFailures()
            else -> return false
        }
        // Every branch except else returns true, including the log-only retry branch, so the
        // caller does not fall back then.
        return true
    }

    /**
     * 3+ consecutive failures: keep WDA alive and surface the error.
     */
    private fun reportRepeatedFailures() {
        val targetKind = if (isPhysicalDevice) "device" else "simulator"
        val failures = DriverRepository.consecutiveFailures
        AppLogger.w(
            "Inspector",
            "captureHierarchyIos($targetKind): WDA active but $failures consecutive failures — keeping WDA, surfacing error",
        )
        statusReporter.setStatus(
            "⚠️ Driver stopped responding " +
                "($failures failures). Restart the inspector to " +
                "relaunch, or check the logs for the underlying cause.",
        )
    }

    /**
     * Surface the cached Driver start failure verbatim, falling back to a
     * generic "not ready yet" message.
     */
    fun showStartupStatus() {
        val startError = DriverRepository.startErrorFlow.value
        when {
            // A start error is set as a status on its own paragraph, while the not-ready case is
            // set as an error.
            startError != null -> statusReporter.setStatus("📱 Driver on device failed to start:\n\n$startError")
            else -> statusReporter.setError(
                "📱 Driver on device is not ready yet — waiting for build & launch to complete…",
            )
        }
    }

    /**
     * The Driver returned 0 elements. Distinguish the
     * "no foreground app" case from the "app exists but didn't report a
     * tree" case so the user knows what to fix.
     */
    fun reportEmptyTree(runningApps: List<String>) {
        // Only the first entry of runningApps is named in the message; any others are not
        // mentioned.
        statusReporter.setError(
            if (runningApps.isEmpty()) {
                "ℹ️ Driver returned 0 elements — no foreground app detected." +
                    " Open the app you want to inspect."
            } else {
                "ℹ️ Driver returned 0 elements for ${runningApps.first()}." +
                    " If this persists, the app may be mid-transition, backgrounded," +
                    " or drawing on a Canvas (Compose / Flutter / SwiftUI Canvas) without accessibility semantics." +
                    " Tap the JSON tab to see the raw response."
            },
        )
    }
}
