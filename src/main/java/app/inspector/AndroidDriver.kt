package app.inspector

import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.w3c.dom.Element

/** Where a [DumpResult] came from. */
enum class DumpSource {
    /** UIAutomator (`uiautomator dump`). */
    A,
    /** The in-app SDK. */
    B,
}

/** A tree dump, or the reason there is none ([message]); [screenshot] is the frame's PNG, when captured. */
class DumpResult(val root: HierarchyRoot?, val message: String?, val source: DumpSource, private val png: ByteArray? = null) {
    fun screenshot(): ByteArray? = png
}

/** Reads a device's UI tree, and with [capture] its screen too. */
interface Driver {
    fun dump(timeoutMs: Long): DumpResult
    fun capture(timeoutMs: Long): DumpResult
    fun close()
}

/** Runs a shell command on a device. */
interface DriverCallback {
    fun execute(command: String, timeout: Duration): ProcessOutput
}

/** The UIAutomator driver: `uiautomator dump` for the tree, `screencap -p` for the screen. */
class DriverFactory(private val serial: String, private val shell: FallbackShell) : Driver {
    override fun dump(timeoutMs: Long): DumpResult {
        val out = try {
            shell.execute("uiautomator dump /dev/tty", timeoutMs) ?: adb(timeoutMs, "uiautomator", "dump", "/dev/tty")
        } catch (e: Exception) {
            return DumpResult(null, "uiautomator dump failed: ${e.message}", DumpSource.A)
        }
        val xml = out.stdout
        val start = xml.indexOf("<hierarchy")
        if (!out.isSuccess || start < 0) {
            return DumpResult(null, "uiautomator dump failed (exit=${out.exitCode}): ${out.text.trim()}", DumpSource.A)
        }
        return try {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(xml.substring(start, xml.lastIndexOf('>') + 1).byteInputStream())
            DumpResult(HierarchyRoot(children(doc.documentElement)), null, DumpSource.A)
        } catch (e: Exception) {
            DumpResult(null, "Unreadable UIAutomator dump: ${e.message}", DumpSource.A)
        }
    }

    override fun capture(timeoutMs: Long): DumpResult {
        val dump = dump(timeoutMs)
        val cap = runCatching { adb(timeoutMs, "screencap", "-p") }
        val png = cap.getOrNull()?.takeIf { it.isSuccess && it.bytes.isNotEmpty() }?.bytes
        val why = if (png != null) null else "screencap failed: " +
            (cap.exceptionOrNull()?.message ?: cap.getOrNull()?.text?.trim()?.ifBlank { null } ?: "no output")
        return DumpResult(dump.root, listOfNotNull(dump.message, why).joinToString("; ").ifEmpty { null }, DumpSource.A, png)
    }

    override fun close() {}

    private fun adb(timeoutMs: Long, vararg cmd: String) =
        ProcessRunner.execute(AdbArgs.forSerial(serial) + "exec-out" + cmd, timeoutMs.milliseconds)

    private fun children(e: Element): List<HierarchyNode> {
        val kids = e.childNodes
        return (0 until kids.length).mapNotNull { kids.item(it) as? Element }.filter { it.tagName == "node" }.map(::node)
    }

    private fun node(e: Element): HierarchyNode {
        val b = BOUNDS.find(e.getAttribute("bounds"))?.groupValues?.drop(1)?.map(String::toInt) ?: listOf(0, 0, 0, 0)
        val cls = e.getAttribute("class")
        val ui = UiNode(
            text = e.getAttribute("text"),
            label = e.getAttribute("content-desc"),
            hint = e.getAttribute("hint"),
            resourceId = e.getAttribute("resource-id"),
            className = cls,
            index = e.getAttribute("index").toIntOrNull() ?: -1,
            clickable = e.getAttribute("clickable") == "true",
            editable = "EditText" in cls,
            scrollable = e.getAttribute("scrollable") == "true",
            left = b[0],
            top = b[1],
            right = b[2],
            bottom = b[3],
        )
        return HierarchyNode(ui, b[2] > b[0] && b[3] > b[1], children(e))
    }

    private companion object {
        val BOUNDS = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")
    }
}

/**
 * One persistent `adb -s serial shell` per device; each command's output is read up to an end
 * marker carrying its exit code. Null when the shell is unusable or times out (it is then killed
 * and started again on next use).
 */
class FallbackShell(private val serial: String) : AutoCloseable {
    private var process: Process? = null
    private var closed = false

    @Synchronized
    fun execute(command: String, timeoutMs: Long): ProcessOutput? {
        if (closed) return null
        val p = process?.takeIf { it.isAlive } ?: try {
            ProcessBuilder(AdbArgs.forSerial(serial) + "shell").redirectErrorStream(true).start()
        } catch (e: Exception) {
            return null
        }
        process = p
        val task = FutureTask { readToMarker(p.inputStream) }
        val out = runCatching {
            p.outputStream.write("$command\necho \"$MARK\$?\"\n".toByteArray())
            p.outputStream.flush()
            thread(isDaemon = true) { task.run() }
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        }.getOrNull()
        if (out == null) {
            p.destroyForcibly()
            process = null
        }
        return out
    }

    @Synchronized
    override fun close() {
        closed = true
        process?.destroyForcibly()
        process = null
    }

    /** The output up to the marker, with the exit code after it; null at end of stream. */
    private fun readToMarker(input: InputStream): ProcessOutput? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            if (b != '\n'.code) continue
            val bytes = buf.toByteArray()
            val tail = String(bytes, maxOf(0, bytes.size - 40), minOf(bytes.size, 40), Charsets.ISO_8859_1)
            val m = END.find(tail) ?: continue
            return ProcessOutput(m.groupValues[1].toInt(), bytes.copyOf(bytes.size - tail.length + m.range.first), "")
        }
    }

    private companion object {
        const val MARK = "__DEVTOOL_END_"
        val END = Regex("${MARK}(\\d+)\\n$")
    }
}

/** The focused window of a `dumpsys window`: the app package, or the window's name when it has none. */
class WindowFocus(val focusedWindow: String?)

object WindowFocusParser {
    private val FOCUS = Regex("""mCurrentFocus=Window\{[^}]*?(\S+)}""")

    fun parse(dumpsysWindow: String): WindowFocus =
        WindowFocus(FOCUS.find(dumpsysWindow)?.groupValues?.get(1)?.substringBefore('/'))
}
