package app.inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures a screenshot and decodes it into a `BufferedImage` for the
 * inspector panel. Three paths:
 *
 *  - **SDK** (an SDK client is given and the Driver is used): the client's
 *    `/screenshot` PNG, decoded directly.
 *  - **Driver** (Driver used, no SDK client): the PNG served by the
 *    on-device Driver, decoded directly.
 *  - **`simctl io screenshot`** (otherwise): writes a temp PNG, decodes,
 *    deletes the temp file.
 *
 * The simctl path detects physical devices by exit code `148` or the
 * phrase "Invalid device" in stderr. When that happens we set a helpful
 * message and call [onPhysicalDevice] so the caller can react.
 */
class DeviceScreenshotCapture(
    private val udid: String?,
    private val useDriver: Boolean,
    private val statusReporter: InspectorState,
    private val onPhysicalDevice: () -> Unit,
) {
    /**
     * Capture a fresh screenshot and push it to [statusReporter], or a
     * status message when the Driver has no screenshot yet. Decode and
     * simctl failures throw [HierarchyException].
     */
    suspend fun capture(sdk: SdkClient?) {
        // Order matters: the SDK branch needs both an SDK client and useDriver, so an SDK client
        // with useDriver false falls through to simctl.
        when {
            sdk != null && useDriver -> captureSdk(sdk)
            useDriver -> captureWithDriver()
            else -> captureSimctl()
        }
    }

    /** Per-framework SDK `/screenshot`. Same PNG contract as Driver: a
     * normal PNG, decoded directly. */
    private suspend fun captureSdk(sdk: SdkClient) = withContext(Dispatchers.IO) {
        val png = sdk.screenshot()
        val image = javax.imageio.ImageIO.read(png.inputStream())
            ?: throw HierarchyException("Failed to decode SDK /screenshot PNG (${png.size} bytes)")
        statusReporter.updateScreenshot(image)
    }

    private suspend fun captureWithDriver() = withContext(Dispatchers.IO) {
        // The Driver serves a normal PNG and `ImageIO.read` decodes it
        // directly. No screenshot yet: report the Driver's current state.
        val screenshot = DriverRepository.takeScreenshot()
        // No screenshot yet is not an error here: a status is reported and the method returns
        // without updating the screenshot or throwing.
        if (screenshot == null) {
            val startError = DriverRepository.startErrorFlow.value
            // The first matching condition wins, so a cached start error is shown ahead of any
            // state flag.
            when {
                startError != null -> statusReporter.setStatus("📱 Driver on device failed to start: $startError")
                DriverRepository.isWaiting -> statusReporter.setError("⏳ A run is active: shown once the run's Driver answers for this device, or when the run ends")
                DriverRepository.isPending -> statusReporter.setError("⏳ Driver stopped responding — auto-restarting runner…")
                DriverRepository.isStarting -> statusReporter.setError("⏳ Building & launching Driver on device…")
                else -> statusReporter.setStatus("⚠️ Driver screenshot endpoint not responding yet")
            }
            return@withContext
        }

        val image = javax.imageio.ImageIO.read(screenshot.bytes.inputStream())
            ?: throw HierarchyException("Failed to decode Driver screenshot PNG (${screenshot.bytes.size} bytes)")
        statusReporter.updateScreenshot(image)
    }

    /**
     * `simctl io <udid> screenshot` writes a PNG straight to a temp file in
     * `inspector-screenshots/` (under [AppPaths.dataDir]),
     * which we then decode and delete.
     */
    private suspend fun captureSimctl() = withContext(Dispatchers.IO) {
        val deviceId = udid ?: throw HierarchyException("No simulator UDID")

        val xcrunCmd = ProcessRunner.resolveCommand("xcrun")
        val cacheDir = File(AppPaths.dataDir, "inspector-screenshots")
        // The mkdirs result is ignored; createTempFile throws if the directory still does not
        // exist.
        cacheDir.mkdirs()
        // Each call gets a uniquely named file, so overlapping captures never share a path. The
        // file starts at zero bytes, which is why its length is checked below.
        val tempFile = File.createTempFile("ios_screenshot_", ".png", cacheDir)
        // The finally block deletes the temp file on every exit, including the physical-device
        // return and every throw.
        try {
            val command = listOf(
                xcrunCmd, "simctl", "io", deviceId, "screenshot", "--type", "png", tempFile.absolutePath,
            )
            AppLogger.d("Inspector", "captureScreenshotIos: ${command.joinToString(" ")}")

            val output = try {
                ProcessRunner.runBlocking(command, timeout = simctlTimeout())
            } catch (e: CommandTimeoutException) {
                // The timeout becomes a HierarchyException, so callers only need to handle one
                // failure type.
                throw HierarchyException("simctl screenshot didn't finish in ${simctlTimeout().inWholeSeconds}s")
            }
            val stderr = output.stderr
            val exitCode = output.exitCode
            // Exit code 0 alone is not trusted: a missing file or one still at zero bytes means
            // simctl wrote nothing.
            if (exitCode != 0 || !tempFile.exists() || tempFile.length() == 0L) {
                // This case does not throw. The status is set, the callback runs and capture
                // returns normally.
                if (exitCode == 148 || stderr.contains("Invalid device", ignoreCase = true)) {
                    statusReporter.setStatus(
                        "📱 This UDID looks like a physical iPhone, not a simulator. " +
                            "Reopen the inspector with the device selected so it routes through the on-device Driver.",
                    )
                    onPhysicalDevice()
                    return@withContext
                }
                throw HierarchyException("simctl screenshot failed (exit=$exitCode): $stderr")
            }

            // ImageIO.read returns null when no reader recognises the data, and that null is
            // turned into an exception.
            val image = javax.imageio.ImageIO.read(tempFile)
                ?: throw HierarchyException("Failed to decode PNG from simctl output")

            statusReporter.updateScreenshot(image)
        } finally {
            tempFile.delete()
        }
    }

}
