package app.inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration.Companion.seconds

/**
 * Tiny helpers around `simctl` / `launchctl` that don't justify
 * their own class but are awkward to inline.
 *
 * Three concerns:
 *  - [findBootedUdid] — first booted device's UDID.
 *  - [fetchDeviceInfo] — model of the matched device.
 *  - [listRunningApps] — `xcrun simctl spawn launchctl list` filtered to
 *    `UIKitApplication`.
 */
object IosDeviceQueries {
    /**
     * This is built once when the object initialises, so xcrunPrefix is evaluated only once.
     */
    private val xcrunCommand: List<String> = listOf("xcrun") + SimctlParser.xcrunPrefix()

    /**
     * First booted iOS device's UDID, or null if none/simctl failed.
     * Runs synchronously.
     */
    fun findBootedUdid(): String? = try {
        // Any exception, or a listing parseDevices cannot read, yields null instead of throwing.
        SimctlParser.parseDevices(ProcessRunner.runBlocking(xcrunCommand).stdout)
            ?.firstOrNull { it.isBooted }?.udid
    } catch (e: Exception) { null }

    /**
     * @param udid Specific simulator UDID, or null for "first booted".
     *   Returns [defaultInfo] with the matched device's model; falls back
     *   to [defaultInfo] unchanged when the device wasn't found in the
     *   listing or the lookup failed.
     */
    suspend fun fetchDeviceInfo(udid: String?, defaultInfo: DeviceInfo): DeviceInfo {
        try {
            // A failed run gives null output, which is parsed as an empty string.
            val output = ProcessRunner.run(xcrunCommand).getOrNull()
            val devices = SimctlParser.parseDevices(output?.stdout ?: "") ?: return defaultInfo
            val device = devices.firstOrNull {
                // When a UDID is given, the booted state is ignored. Otherwise the first booted
                // device is matched.
                if (udid != null) it.udid == udid else it.isBooted
            } ?: return defaultInfo
            // Only model is replaced; every other field of defaultInfo is kept.
            return defaultInfo.copy(model = device.model)
        } catch (e: Exception) {
            AppLogger.w("Inspector", "Failed to get iOS device info: ${e.message}")
        }
        return defaultInfo
    }

    /**
     * `UIKitApplication:` entries the simulator's `launchctl list`
     * reports (via [LaunchctlParser.parseApps]). Empty list on any
     * failure or null UDID.
     */
    fun listRunningApps(udid: String?): List<String> {
        // A null UDID returns an empty list without starting any process.
        if (udid == null) return emptyList()
        return try {
            val output = ProcessRunner.runBlocking(
                command = listOf("xcrun", "simctl", "spawn", udid, "launchctl", "list"),
                timeout = 5.seconds,
            )
            // A non-zero exit is reported the same way as no running apps.
            if (!output.isSuccess) return emptyList()
            val running = LaunchctlParser.parseApps(output.stdout)
            AppLogger.d("Inspector", "detectRunningIosApps: found ${running.size} UIKitApplication entries: $running")
            running
        } catch (e: Exception) {
            AppLogger.d("Inspector", "Failed to detect running iOS apps: ${e.message}")
            emptyList()
        }
    }

}
