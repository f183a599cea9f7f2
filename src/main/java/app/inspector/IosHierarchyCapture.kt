package app.inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

/** iOS hierarchy capture via the external hierarchy tool. */
class IosHierarchyCapture(
    private val state: InspectorState,
) {
    /**
     * True from an empty-tree result until the next non-empty one, so the TCC reset and Settings
     * launch are not repeated on every capture.
     */
    private var permissionPrompted = false

    fun captureIosHierarchy(udid: String?, imgW: Int, imgH: Int) {
        // The tool path comes first; the udid is appended only when given.
        val cmd = buildList {
            add(ToolLocator.locate().absolutePath)
            if (udid != null) add(udid)
        }
        val pr = try {
            // Stderr is kept separate so that only stdout is read as JSON.
            ProcessRunner.runBlocking(
                cmd,
                timeout = 10.seconds,
                mergeErrorStream = false,
            )
        } catch (_: CommandTimeoutException) {
            // On a timeout the failure is only logged; status and nodes stay as they were.
            AppLogger.w("Inspector", "captureHierarchyIos: timed out")
            return
        } catch (e: Exception) {
            AppLogger.e("Inspector", "captureHierarchyIos: failed to start: ${e.message}", e)
            state.setStatus("Failed to start hierarchy tool: ${e.message}")
            return
        }
        val json = pr.stdout
        AppLogger.d("Inspector", "captureHierarchyIos: exit=${pr.exitCode} json=${json.length} chars")

        // Check for empty tree = permission denied
        if (AxTreeParser.isEmptyTree(json)) {
            showPermissionPrompt()
            return
        }

        // Permission was granted! Reset the flag
        if (permissionPrompted) {
            permissionPrompted = false
            AppLogger.i("Inspector", "Accessibility permission now granted!")
        }

        state.clearMessages()
        val nodes = AxTreeParser.parse(json, imgW, imgH)
        NodeStatePublisher.publishNodes(state, nodes, "AX Bridge (${nodes.size})")
        AppLogger.d("Inspector", "captureHierarchyIos: ${nodes.size} nodes parsed")
    }

    /**
     * Shows a helpful permission prompt and opens System Settings.
     * Called when the hierarchy tool returns an empty tree.
     */
    private fun showPermissionPrompt() {
        // The reset and Settings launch run once per denial streak; the status message and node
        // clear repeat on every empty result.
        if (!permissionPrompted) {
            permissionPrompted = true
            AppLogger.i("Inspector", "Accessibility denied — opening System Settings and resetting TCC")

            // Reset TCC record for our app.
            resetAccessibilityPermission()
        }

        state.setStatus(
            "⚠️ Grant Accessibility: System Settings → Privacy & Security → Accessibility → " +
                "enable '${currentAppName()}', then the inspector will start working automatically",
        )
        state.nodes.value = emptyList()
    }

    /**
     * Resets Accessibility TCC permission for our app and opens System Settings.
     */
    private fun resetAccessibilityPermission() {
        try {
            // Try to reset TCC for our bundle ID
            val bundleId = "com.devscenario.app"
            try {
                // waitFor caps the wait at 5 seconds; neither its result nor the exit code is
                // checked.
                ProcessBuilder("tccutil", "reset", "Accessibility", bundleId)
                    .redirectErrorStream(true)
                    .start()
                    .waitFor(5, TimeUnit.SECONDS)
                AppLogger.d("Inspector", "TCC reset attempted for $bundleId")
            } catch (e: Exception) {
                // A failed reset is not fatal
                AppLogger.d("Inspector", "TCC reset failed (non-fatal): ${e.message}")
            }

            // Open System Settings → Privacy & Security → Accessibility
            ProcessBuilder(
                "open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility",
            ).start()
            AppLogger.i("Inspector", "Opened System Settings → Accessibility")
        } catch (e: Exception) {
            AppLogger.e("Inspector", "Failed to open System Settings: ${e.message}", e)
        }
    }

    /**
     * Returns a readable name for our app — used in the permission prompt so the user
     * knows exactly which item to enable.
     */
    private fun currentAppName(): String {
        return try {
            val processInfo = ProcessHandle.current().info()
            val cmd = processInfo.command().orElse("")
            // Inside a .app bundle, walk up to the bundle root and take its basename.
            if (cmd.contains(".app/")) {
                // Cuts at the first ".app/". For example,
                // "/Applications/Tool.app/Contents/MacOS/tool" yields "Tool".
                val appPath = cmd.substringBefore(".app/") + ".app"
                File(appPath).name.removeSuffix(".app")
            } else {
                "Dev Scenario"
            }
        } catch (e: Exception) {
            "Dev Scenario"
        }
    }
}
