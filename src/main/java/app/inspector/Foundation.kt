package app.inspector

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.Properties
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** An external command did not finish in its time; the process was killed. */
class CommandTimeoutException(message: String) : RuntimeException(message)

object AdbArgs {
    /** `adb`, with `-s serial` when a serial is given. */
    fun forSerial(serial: String?): List<String> = listOf("adb") + (serial?.let { listOf("-s", it) } ?: emptyList())
}

fun screencapTimeout(): Duration = 10.seconds

fun simctlTimeout(): Duration = 15.seconds

/** Where the screen and tree come from: screencap + UIAutomator, the device driver's frames, or the in-app SDK. */
enum class ScreenSource { ADB, DEVICE, IN_APP }

/** The user's settings, from `settings.properties` in [AppPaths.dataDir]. */
class Settings(private val values: Properties) {
    fun screenSource(): ScreenSource =
        ScreenSource.entries.firstOrNull { it.name.equals(values.getProperty("screenSource"), true) } ?: ScreenSource.ADB
    fun autoFallback(): Boolean = values.getProperty("autoFallback", "true").toBoolean()
    fun pollIntervalMs(): Long = values.getProperty("pollIntervalMs")?.toLongOrNull() ?: 2000L
    fun runnerHost(): String = values.getProperty("runnerHost", "localhost")
    fun runnerPort(): Int = values.getProperty("runnerPort")?.toIntOrNull() ?: 8100
}

/** The account's authorization, granted by the account/licence service. */
class AuthStatus(private val authorized: Boolean) {
    fun isAuthorized(): Boolean = authorized
}

/**
 * Settings and the account's authorization. The account/licence service is not part of this
 * program, so the status stays not authorized.
 */
object ProxyAuthSource {
    private val settings = MutableStateFlow(Settings(Properties()))
    private val status = MutableStateFlow(AuthStatus(false))

    /** Read again on each call, so an edited file applies to the next refresh. */
    fun settings(): StateFlow<Settings> {
        val file = File(AppPaths.dataDir, "settings.properties")
        settings.value = Settings(Properties().apply { if (file.isFile) file.reader().use { load(it) } })
        return settings
    }

    fun status(): StateFlow<AuthStatus> = status
}
