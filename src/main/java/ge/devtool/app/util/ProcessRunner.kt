package ge.devtool.app.util

import app.inspector.CommandTimeoutException
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** What a finished process gave: exit code, both streams, and stdout as raw bytes. */
class ProcessOutput(val exitCode: Int, val bytes: ByteArray, val stderr: String) {
    val stdout: String get() = String(bytes)
    /** The error text, else the output text. */
    val text: String get() = stderr.ifBlank { stdout }
    val isSuccess: Boolean get() = exitCode == 0
}

/** Runs external commands, reading both streams without deadlock and killing them at a timeout. */
object ProcessRunner {
    private val DEFAULT_TIMEOUT = 30.seconds

    fun runBlocking(
        command: List<String>,
        timeout: Duration = DEFAULT_TIMEOUT,
        mergeErrorStream: Boolean = false,
        quiet: Boolean = false,
    ): ProcessOutput {
        if (!quiet) AppLogger.d("ProcessRunner", command.joinToString(" "))
        val process = ProcessBuilder(command).redirectErrorStream(mergeErrorStream).start()
        process.outputStream.close()
        var err = ByteArray(0)
        val errReader = thread { err = process.errorStream.readBytes() }
        var out = ByteArray(0)
        val outReader = thread { out = process.inputStream.readBytes() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            throw CommandTimeoutException("${command.first()} did not finish in $timeout")
        }
        outReader.join()
        errReader.join()
        return ProcessOutput(process.exitValue(), out, String(err))
    }

    fun run(command: List<String>): Result<ProcessOutput> = runCatching { runBlocking(command) }

    /** Like [runBlocking], for binary output such as a PNG (kept in [ProcessOutput.bytes]). */
    fun execute(command: List<String>, timeout: Duration): ProcessOutput = runBlocking(command, timeout, quiet = true)

    /** The full path of [name] on PATH, or [name] itself when it is not found. */
    fun resolveCommand(name: String): String =
        (System.getenv("PATH") ?: "").split(File.pathSeparator)
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }?.absolutePath ?: name
}
