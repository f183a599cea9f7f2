/*
 * Parses the command line into an Android, simulator or physical iOS inspector, each driven by a
 * coroutine loop that fills one shared `InspectorState`. The window shows that state and runs the
 * mode's close action before the application exits. A loop round that throws a
 * `HierarchyException` puts its message on the banner, while other failures are only logged. For
 * iOS, a round starts on the simulator path and switches once, for good, to the device driver when
 * the screenshot step reports a physical device.
 */
package app.inspector

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import kotlin.system.exitProcess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** `android SERIAL [APP_ID]`, `ios [UDID]` or `ios-device UDID [SDK_URL]`: opens the inspector window. */
fun main(args: Array<String>) {
    val state = InspectorState()
    val scope = supervisedScope(Dispatchers.IO)
    val title: String
    val onClose: () -> Unit
    when (args.getOrNull(0)) {
        "android" -> {
            val serial = args.getOrNull(1) ?: usage()
            // A missing app id is passed as an empty string.
            val controller = InspectorController(serial, args.getOrElse(2) { "" }, state, scope)
            title = "Android $serial"
            // The job is kept so the close action can stop it before cleanup.
            val loop = scope.poll(state) { controller.refresh() }
            // The loop and its round end first, so no round forwards again after the removal.
            onClose = { runBlocking { loop.cancelAndJoin() }; controller.tree.clearPendingForward(); controller.dispose() }
        }
        "ios" -> {
            // Null when neither the arguments nor the query give a UDID; the title then reads
            // "none booted".
            val udid = args.getOrNull(1) ?: IosDeviceQueries.findBootedUdid()
            val info = runBlocking { IosDeviceQueries.fetchDeviceInfo(udid, DeviceInfo(udid, "iOS Simulator", "simulator")) }
            val ios = IosRounds(udid, null, state)
            title = "iOS ${info.model} (${udid ?: "none booted"})"
            // The driver connection exists only after the rounds switched to the device path, so
            // it is closed only then.
            onClose = { if (ios.device) DriverRepository.close() }
            scope.poll(state) { ios.round() }
        }
        "ios-device" -> {
            val udid = args.getOrNull(1) ?: usage()
            val ios = IosRounds(udid, args.getOrNull(2)?.let(::SdkClient), state)
            // A physical device skips the simulator path from the first round.
            ios.toDevice()
            title = "iOS device $udid"
            onClose = { DriverRepository.close() }
            scope.poll(state) { ios.round() }
        }
        else -> usage()
    }
    application {
        // Cleanup runs before the window closes, while the loop's scope is still alive.
        Window(onCloseRequest = { onClose(); exitApplication() }, title = title) {
            MaterialTheme { Banner(state, onAction = { println(it) }) }
        }
    }
    // Reached after the window closes. Exiting here also stops the IO scope's remaining work.
    exitProcess(0)
}

/**
 * Exits with status 2; its `Nothing` type lets callers use it after `?:` and as a `when` branch.
 */
private fun usage(): Nothing {
    System.err.println("usage: android SERIAL [APP_ID] | ios [UDID] | ios-device UDID [SDK_URL]")
    exitProcess(2)
}

/** Runs [round] every poll interval; a HierarchyException goes to the banner. */
internal fun CoroutineScope.poll(state: InspectorState, round: suspend () -> Unit) = launch {
    while (isActive) {
        try {
            round()
        } catch (e: HierarchyException) {
            state.setError(e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.w("Main", "refresh failed: ${e.message}", e)
        }
        // The settings are read again every round, so an edited interval applies from the next
        // wait. The wait also follows failed rounds; with the default setting that is 2000 ms.
        delay(ProxyAuthSource.settings().value.pollIntervalMs())
    }
}

/** A simulator round (simctl + hierarchy tool) until simctl names a physical device, then a Driver round. */
private class IosRounds(val udid: String?, val sdk: SdkClient?, val state: InspectorState) {
    /**
     * Goes from false to true only, through `toDevice`, and never back.
     */
    var device = false
        private set
    private val simulatorTree = IosHierarchyCapture(state)
    private val status = DeviceHierarchyStatus(true, state)

    fun toDevice() {
        device = true
        udid?.let { DriverRepository.connect(it, isPhysical = true) }
    }

    /** A failed screenshot is thrown after the tree, as in [InspectorController.refresh]. */
    suspend fun round() {
        if (!device) {
            // The capture can call `toDevice` while it runs, which is why `device` is checked
            // again before the simulator tree is read.
            val shot = runCatching { DeviceScreenshotCapture(udid, false, state, ::toDevice).capture(null) }
            if (!device) {
                simulatorTree.captureIosHierarchy(udid, state.width.value, state.height.value)
                // The simulator tree is taken first, so a failed screenshot still leaves an
                // updated tree before its exception reaches the loop.
                return shot.getOrThrow()
            }
        }
        val shot = runCatching { DeviceScreenshotCapture(udid, true, state) {}.capture(sdk) }
        // The tree is fetched before the screenshot result is rethrown, for the same reason as on
        // the simulator path.
        driverTree()
        shot.getOrThrow()
    }

    private fun driverTree() {
        val json = DriverRepository.fetchViewHierarchy(emptyList())
            ?: return run { if (!status.refreshBanner()) status.showStartupStatus() }
        val nodes = AxTreeParser.parse(json, state.width.value, state.height.value)
        // A parsed tree with no nodes is reported together with the device's running apps.
        if (nodes.isEmpty()) return status.reportEmptyTree(IosDeviceQueries.listRunningApps(udid))
        state.clearMessages()
        NodeStatePublisher.publishNodes(state, nodes, LabelFormatter.withCount("Driver", nodes.size))
    }
}
