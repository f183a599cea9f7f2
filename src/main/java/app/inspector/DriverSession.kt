/*
 * Each dump connects to a localhost port that `adb forward` maps to the app's abstract socket. The
 * port is set up lazily by the first dump and recorded per app id in a per-serial properties file,
 * so `removeForward` can later tear it down from that file alone. Every answered dump overwrites
 * the five state flows from its "state" object before the tree is returned, so collectors see the
 * app's state and the tree from the same round. The companion keeps one session per (serial, app
 * id) pair, so repeated `create` calls share the port and the flows.
 */
package app.inspector

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The in-app SDK of one app ([appId], or whatever app serves the plain `devtool` socket) on one
 * device, reached through `adb forward tcp:0 localabstract:devtool[_<appId>]`. Each dump opens a
 * connection, sends one JSON line and reads one JSON line back: the tree and the app's state.
 */
class DriverSession private constructor(
    private val serial: String,
    private val appId: String?,
    private val dir: File,
) {
    /** Loads one dump. */
    fun interface DumpLoader {
        /**
         * Throws whatever the underlying dump throws, such as the `IOException`s of a failed
         * connect, write or read.
         */
        fun load(): HierarchyRoot
    }

    @Volatile private var port: Int? = null

    // The app's state from the last answered dump.
    private val _mode = MutableStateFlow(InspectorMode.A)
    private val _currentPackage = MutableStateFlow<String?>(null)
    private val _label = MutableStateFlow<String?>(null)
    private val _overlay = MutableStateFlow<OverlayState?>(null)
    private val _info = MutableStateFlow<AppState?>(null)
    val mode: StateFlow<InspectorMode> = _mode
    val currentPackage: StateFlow<String?> = _currentPackage
    val label: StateFlow<String?> = _label
    val overlay: StateFlow<OverlayState?> = _overlay
    val info: StateFlow<AppState?> = _info

    /**
     * Hands callers the private `dump` as a loader; each `load()` opens a fresh socket.
     */
    val dumpSource = DumpLoader { dump() }

    /** Drops the forward and sets up a new one. */
    @Synchronized
    fun reconnect() {
        // The old forward is removed before the new one is made, because `tcp:0` makes adb pick a
        // new free port each time and the old mapping would otherwise linger.
        port?.let { unforward(serial, it) }
        port = null
        forward()
    }

    @Synchronized
    private fun forward(): Int {
        val name = appId?.let { "devtool_$it" } ?: "devtool"
        // With `tcp:0`, adb prints the chosen local port on stdout. Any output that is not a
        // number (an adb error, say) becomes an `IOException` carrying adb's text.
        val out = ProcessRunner.runBlocking(AdbArgs.forSerial(serial) + listOf("forward", "tcp:0", "localabstract:$name"))
        val p = out.stdout.trim().toIntOrNull()
            ?: throw IOException("tcp/ws connect failed: adb forward: ${out.text.trim()}")
        // Only app-specific sessions are recorded. The plain "devtool" session has no key in the
        // port map.
        appId?.let { id -> editPorts(dir, serial) { it[id] = "$p" } }
        port = p
        return p
    }

    private fun dump(): HierarchyRoot = Socket().use { socket ->
        try {
            // A connect that does not finish within 2000 ms throws, and so does a refused
            // connection; both surface with the lowercased cause.
            socket.connect(InetSocketAddress("127.0.0.1", port ?: forward()), 2000)
        } catch (e: IOException) {
            throw IOException("tcp/ws connect failed: ${e.message?.lowercase()}", e)
        }
        // Bounds the `readLine` below to 5 s. A timeout or a closed stream both end in "did not
        // respond".
        socket.soTimeout = 5000
        try {
            socket.getOutputStream().write("{\"type\":\"dump\"}\n".toByteArray())
        } catch (e: IOException) {
            throw IOException("broken pipe: ${e.message}", e)
        }
        val line = runCatching { socket.getInputStream().bufferedReader().readLine() }.getOrNull()
            ?: throw IOException("devtool driver did not respond")
        // When "state" is missing, the flows keep the values of the last dump that had one. An
        // unknown "mode" name falls back to `InspectorMode.A`.
        val answer = Json.parseToJsonElement(line).jsonObject
        (answer["state"] as? JsonObject)?.let { st ->
            _mode.value = InspectorMode.entries.firstOrNull { it.name == st.str("mode") } ?: InspectorMode.A
            _currentPackage.value = st.str("package")
            _label.value = st.str("label")
            _overlay.value = (st["overlay"] as? JsonObject)?.let { OverlayState(it.str("text").orEmpty()) }
            _info.value = (st["info"] as? JsonObject)?.let { AppState(it.str("version").orEmpty(), it.str("screen").orEmpty()) }
        }
        // The tree counts as incomplete only when "complete" is literally false; a missing or
        // non-boolean value means complete.
        HierarchyRoot(
            answer["nodes"]?.jsonArray?.map { node(it.jsonObject) }.orEmpty(),
            incomplete = answer.b("complete") == false,
        )
    }

    private fun node(o: JsonObject): HierarchyNode {
        // Bounds are read as [left, top, right, bottom]; a missing array gives zeros.
        val b = o["bounds"]?.jsonArray?.map { it.jsonPrimitive.int } ?: listOf(0, 0, 0, 0)
        val n = UiNode(
            o.str("text").orEmpty(), o.str("label").orEmpty(), o.str("hint").orEmpty(), o.str("testTag").orEmpty(),
            o.str("resourceId").orEmpty(), o.str("className").orEmpty(),
            clickable = o.b("clickable") == true, editable = o.b("editable") == true,
            scrollable = o.b("scrollable") == true,
            left = b[0], top = b[1], right = b[2], bottom = b[3],
        )
        // A node is on screen unless "onScreen" is explicitly false, so a missing key counts as
        // visible. Children are built recursively in the same way.
        return HierarchyNode(n, o.b("onScreen") != false, o["children"]?.jsonArray?.map { node(it.jsonObject) }.orEmpty())
    }

    companion object {
        /**
         * The key's second half is null for the plain-socket session, so it never collides with an
         * app's entry.
         */
        private val sessions = HashMap<Pair<String, String?>, DriverSession>()

        @Synchronized
        fun create(serial: String, appId: String, dir: File): DriverSession =
            sessions.getOrPut(serial to appId) { DriverSession(serial, appId, dir) }

        @Synchronized
        fun create(serial: String, dir: File): DriverSession =
            sessions.getOrPut(serial to null) { DriverSession(serial, null, dir) }

        /** Runs `adb forward --remove` for the app's port in the port map of [AppPaths.devToolDir] and forgets it. */
        fun removeForward(serial: String, appId: String) {
            var port: String? = null
            // `Properties.remove` returns the old value, captured here so the forward can be
            // removed after the file is rewritten.
            editPorts(AppPaths.devToolDir, serial) { port = it.remove(appId) as String? }
            // Clearing the live session's port makes its next dump call `forward()` instead of
            // connecting to the removed port.
            synchronized(this) { sessions[serial to appId] }?.port = null
            port?.let { unforward(serial, it.toInt()) }
        }

        private fun unforward(serial: String, port: Int) {
            ProcessRunner.runBlocking(AdbArgs.forSerial(serial) + listOf("forward", "--remove", "tcp:$port"))
        }

        /** The port map (app id -> local port) of [serial] in [dir]. */
        @Synchronized
        private fun editPorts(dir: File, serial: String, edit: (Properties) -> Unit) {
            val file = File(dir, "ports-$serial.properties")
            val map = Properties()
            if (file.isFile) file.reader().use { map.load(it) }
            edit(map)
            // Creates the directory on first use, before the writer opens the file.
            file.parentFile.mkdirs()
            file.writer().use { map.store(it, null) }
        }

        private fun JsonObject.b(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
    }
}
