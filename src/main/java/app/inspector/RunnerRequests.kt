package app.inspector

import ge.devtool.app.iosdriver.RunActiveException
import ge.devtool.app.iosdriver.WdaGateBusyException
import java.awt.AWTEvent
import java.awt.Toolkit
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.swing.Timer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive

/** What a runner request asks for. */
enum class RequestKind { VIEW_HIERARCHY, SCREENSHOT }

/** The turn a request asks for. */
enum class RequestPriority { NORMAL }

/** The per-device request limiters. */
object ProbeClient {
    private val requests = ConcurrentHashMap<String, ProbeRequest>()

    /** The limiter of device [udid], the same one at every call. */
    fun createRequest(udid: String): ProbeRequest = requests.computeIfAbsent(udid, ::ProbeRequest)
}

/** Lets one request at a time reach the runner of [udid]. */
class ProbeRequest internal constructor(private val udid: String) {
    private val turn = Semaphore(1, true)

    @Volatile
    private var rejection: String? = null

    /** The store's word: a run holds the device's runner ([rejection]), or none does (null). */
    fun hold(rejection: String?) {
        this.rejection = rejection
    }

    fun isBusy(): Boolean = turn.availablePermits() == 0

    /**
     * Runs [block] with the runner's local port in this request's turn. Throws RunActiveException
     * while a run holds the runner, WdaGateBusyException when no turn comes within [timeoutMs].
     */
    fun <T> send(kind: RequestKind, timeoutMs: Long, priority: RequestPriority, block: (localPort: Int) -> T): T {
        rejection?.let { throw RunActiveException("$kind for $udid skipped: $it") }
        if (!turn.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw WdaGateBusyException("$kind ($priority) for $udid got no turn in $timeoutMs ms")
        }
        try {
            return block(ProxyAuthSource.settings().value.runnerPort())
        } finally {
            turn.release()
        }
    }
}

/** Runs requests over the connection [handle] to [udid]'s runner; a lost connection calls [release]. */
class RunnerSession(
    private val udid: String,
    private val handle: ConnectionJob,
    @Suppress("unused") limiterFor: (String) -> ProbeRequest,
    private val release: () -> Unit,
) : Probe {
    @Volatile
    private var cancelled = false

    fun <T> execute(run: () -> T): T {
        check(!cancelled && !handle.isCancelled) { "The runner session of $udid was cancelled" }
        ProbeSet.current().add(this)
        try {
            return run()
        } catch (e: ConnectException) {
            release()
            throw e
        } finally {
            ProbeSet.current().remove(this)
        }
    }

    override fun cancel(context: ProbeContext) {
        cancelled = true
    }
}

/** [state] is true while the user gave input in the app's windows in the last seconds. */
class BusyMonitor(val state: StateFlow<Boolean>) {
    companion object {
        private const val QUIET_MS = 3000

        fun create(): BusyMonitor {
            val busy = MutableStateFlow(false)
            val quiet = Timer(QUIET_MS) { busy.value = false }.apply { isRepeats = false }
            val mask = AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK or AWTEvent.KEY_EVENT_MASK
            Toolkit.getDefaultToolkit().addAWTEventListener({
                busy.value = true
                quiet.restart()
            }, mask)
            return BusyMonitor(busy)
        }
    }
}

/** Counts runner restarts against [BUDGET]; [statusFlow] says what it did, or null. */
class AutoRestartTracker {
    private val status = MutableStateFlow<String?>(null)
    val statusFlow: StateFlow<String?> = status

    @Volatile
    var attempts = 0
        private set

    /** True when a restart may go ahead; false once the budget is spent. */
    fun attempt(): Boolean {
        if (attempts >= BUDGET) {
            status.value = "⚠️ Driver stopped responding; $attempts auto-restarts did not help. Restart the inspector."
            return false
        }
        attempts++
        status.value = "⏳ Driver stopped responding — auto-restarting the runner ($attempts/$BUDGET)…"
        return true
    }

    fun reset() {
        attempts = 0
        status.value = null
    }

    private companion object {
        const val BUDGET = 3
    }
}

/** Whether the runner may be used: the account is authorized. */
fun ensureRunning(): Boolean = ProxyAuthSource.status().value.isAuthorized()

/** HTTP to the runner at `http://HOST:PORT/<path>`, host and port from the settings. Each call gives (code, body). */
object HttpRequestFactory {
    private const val READ_MS = 30_000

    fun fetch(path: String, connectMs: Int, readMs: Int): Pair<Int, String?> =
        request("GET", path, null, connectMs, readMs, ProxyAuthSource.settings().value.runnerPort())

    fun requestViewHierarchy(url: String, body: String, connectTimeoutMs: Int, localPort: Int): Pair<Int, String?> =
        request("POST", url, body, connectTimeoutMs, READ_MS, localPort)

    fun requestScreenshot(url: String, connectTimeoutMs: Int, localPort: Int): Pair<Int, String?> =
        request("GET", url, null, connectTimeoutMs, READ_MS, localPort)

    /** [id] as a JSON string literal. */
    fun appIdJson(id: String): String = JsonPrimitive(id).toString()

    private fun request(method: String, path: String, body: String?, connectMs: Int, readMs: Int, port: Int): Pair<Int, String?> {
        val host = ProxyAuthSource.settings().value.runnerHost()
        val c = URI("http://$host:$port/$path").toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = connectMs
            c.readTimeout = readMs
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            return code to stream?.use { String(it.readBytes()) }
        } finally {
            c.disconnect()
        }
    }
}
