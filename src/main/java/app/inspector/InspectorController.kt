package app.inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drives the inspector tab's refresh cycle.
 */
class InspectorController(
    private val serial: String?,
    appId: String,
    private val uiState: InspectorState,
    scope: CoroutineScope,
    driverFactory: (String, FallbackShell) -> Driver = ::DriverFactory,
    dumper: ((String) -> HierarchyRoot?)? = null,
) {
    private val fallback: FallbackShell? = serial?.let { FallbackShell(it) }

    private val shell = ShellSession(serial, fallback)

    /**
     * Null exactly when serial is null, since fallback exists whenever a serial does.
     */
    private val driver = when {
        serial == null -> null
        fallback != null -> driverFactory(serial, fallback)
        else -> null
    }

    private val frameLoader = ScreenshotLoader(uiState)

    private val treeDumper = InspectorDriver(serial, appId, uiState, scope, shell)

    // Reads the in-app UI tree for a serial; defaults to the tree dumper.
    private val dumper: (String) -> HierarchyRoot? = dumper ?: { treeDumper.inspect(it) }

    internal val tree: InspectorDriver get() = treeDumper

    /** The driver when the device driver is the selected screen source, else null. */
    private fun selectedDriver(): Driver? =
        driver?.takeIf { ProxyAuthSource.settings().value.screenSource() == ScreenSource.DEVICE }

    fun dispose() {
        driver?.close()
        shell.close()
    }

    /**
     * One round of the refresh cycle: the screenshot, then the tree even when the screenshot failed.
     * The screenshot's failure is thrown after the tree (which clears the messages), so its warning
     * is the one left on the banner.
     */
    suspend fun refresh() {
        val shot = runCatching { captureScreenshot() }
        refreshTree()
        shot.getOrThrow()
    }

    // Captures a screenshot via adb screencap, unless the selected driver provides the frames.
    suspend fun captureScreenshot(): Unit = withContext(Dispatchers.IO) {
        // Frames come from the selected driver, so screencap is skipped and the current screenshot
        // is kept.
        selectedDriver()?.let { return@withContext }
        val cmd = AdbArgs.forSerial(serial) + listOf("exec-out", "screencap", "-p")
        AppLogger.d("Inspector", "captureScreenshotAndroid: ${cmd.joinToString(" ")}")

        val result = try {
            ProcessRunner.execute(cmd, screencapTimeout())
        } catch (e: CommandTimeoutException) {
            // Listed before the general Exception catch so a timeout gets its own message instead
            // of "failed to start".
            throw HierarchyException(
                "screencap didn't finish in ${screencapTimeout().inWholeSeconds}s: is the device responding?",
            )
        } catch (e: Exception) {
            AppLogger.e("Inspector", "captureScreenshotAndroid: failed to start: ${e.message}", e)
            throw HierarchyException("Failed to start ADB — is a device connected? (${e.message})")
        }

        val pngBytes = result.bytes
        // An exit code of 0 with empty output still counts as failure, since there is nothing to
        // decode.
        val ok = result.exitCode == 0 && pngBytes.isNotEmpty()
        AppLogger.d("Inspector", "captureScreenshotAndroid: exit=${result.exitCode} bytes=${pngBytes.size}")
        if (!ok) {
            val err = result.text.ifBlank { "no output" }
            throw HierarchyException("screencap failed (exit=${result.exitCode}): $err")
        }
        // ImageIO.read returns null when no reader recognises the bytes, so that case is raised as
        // an error too.
        val image = ImageIO.read(pngBytes.inputStream())
            ?: throw HierarchyException("Failed to decode PNG from screencap output (${pngBytes.size} bytes)")
        uiState.updateScreenshot(image)
    }

    // With the in-app source selected, try the devtool dump first; otherwise (or on
    // fallback) refresh the tree from the driver or shell.
    suspend fun refreshTree() = withContext(Dispatchers.IO) {
        val mode = ProxyAuthSource.settings().value.screenSource()
        // Without a serial there is no device to dump, so refreshFrame runs and clears the tree.
        if (mode == ScreenSource.IN_APP && serial != null) {
            val root = dumper(serial)
            // A null dump, or one with no on-screen nodes, continues to the auto-fallback check.
            if (root != null && applyDump(root)) return@withContext
            // With auto fallback off, don't fall back to UIAutomator.
            if (!ProxyAuthSource.settings().value.autoFallback()) {
                showNoScreen(mode)
                return@withContext
            }
        }
        // Reached for non-in-app sources, a missing serial, or an in-app failure with auto
        // fallback on.
        refreshFrame()
    }

    // Refreshes from the selected driver, else from the fallback driver; clears the tree
    // when there is no device.
    private fun refreshFrame() {
        // Read on each refresh so a changed poll interval applies to the next frame.
        val interval = ProxyAuthSource.settings().value.pollIntervalMs()
        selectedDriver()?.let {
            frameLoader.decodeScreen(it, interval)
            return
        }
        // The fallback driver is used whenever a serial exists, even if another source is
        // selected.
        if (driver != null) frameLoader.refresh(driver, interval) else {
            uiState.nodes.value = emptyList()
            uiState.nodeCount.value = 0
            uiState.setStatus("No device serial: the UI tree is read from a selected device")
        }
    }

    // Publishes the on-screen nodes of a devtool dump. Returns false when none are on
    // screen so the caller falls back to UIAutomator.
    private fun applyDump(root: HierarchyRoot): Boolean {
        val parsed = HierarchyParser.parse(root)
        AppLogger.d("Inspector", "Devtool dump: ${root.nodeCount} nodes, ${parsed.size} on screen")
        if (parsed.isNotEmpty()) {
            uiState.clearMessages()
            // Any selected label other than "in-app-sdk" is shown as Dev Scenario.
            val label =
                if (uiState.selectedLabel.value == "in-app-sdk") {
                    LabelFormatter.withCount("In-app SDK", parsed.size)
                } else {
                    LabelFormatter.withCount("Dev Scenario", parsed.size)
                }
            NodeStatePublisher.publishNodes(uiState, parsed, label)
            return true
        }
        // Nodes that exist but are all off screen are logged as a warning, unlike an empty dump.
        if (!root.isEmpty) {
            AppLogger.w(
                "Inspector",
                "Devtool dump had ${root.nodeCount} nodes but none on screen — fallback to UIAutomator",
            )
        } else {
            AppLogger.d("Inspector", "Devtool dump without nodes — fallback to UIAutomator")
        }
        return false
    }

    // Clears the tree and explains why no screen is shown.
    private fun showNoScreen(mode: ScreenSource) {
        uiState.nodes.value = emptyList()
        uiState.nodeCount.value = 0
        // The search is also cleared here, unlike the no-device path in refreshFrame.
        uiState.searchQuery.value = ""
        val source = if (mode == ScreenSource.IN_APP) "In-app SDK" else "selected"
        uiState.setStatus(
            "The $source driver has no screen to show — another app may be in front " +
                "(file chooser, permission dialog) or the driver isn't reachable. " +
                "Auto fallback is off, so UIAutomator isn't used.",
        )
    }
}
