/*
 * Runs shell commands on one device, trying the fallback shell first and using adb shell for the
 * serial when that returns null; once the session is closed, execute throws IllegalStateException.
 */
package app.inspector

import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration

/** Shell transport for one device. */
class ShellSession(private val serial: String?, private val fallback: FallbackShell?) :
    DriverCallback, AutoCloseable {
    @Volatile
    private var closed = false

    override fun execute(command: String, timeout: Duration): ProcessOutput {
        check(!closed) { "closed" }
        if (fallback != null) {
            val out: ProcessOutput? = fallback.execute(command, timeout.inWholeMilliseconds)
            if (out != null) return out
        }
        // This is checked again because close may run while the fallback call is in progress.
        check(!closed) { "closed" }
        return ProcessRunner.runBlocking(
            AdbArgs.forSerial(serial) + listOf("shell", command),
            timeout = timeout,
            quiet = true,
        )
    }

    override fun close() {
        closed = true
        fallback?.close()
    }
}
