package app.inspector

import ge.devtool.app.iosdriver.RunActiveException
import ge.devtool.app.iosdriver.WdaGateBusyException
import ge.devtool.app.storage.AppLogger
import java.util.Base64
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * View-hierarchy and screenshot requests against the device's runner, sent
 * through the per-device request limiter.
 */
class WdaInspectorRequests(
    private val runner: ProxyStore,
    private val limiterFor: (udid: String) -> ProbeRequest,
    private val busyMonitor: BusyMonitor = BusyMonitor.create(),
    private val http: WdaHttpClient = WdaHttpClient.Default,
    private val featureOn: () -> Boolean = ::ensureRunning,
) {
    private val autoRestart = AutoRestartTracker()
    /** Inspector status text from the auto-restart tracker. */
    val statusFlow: StateFlow<String?> = autoRestart.statusFlow

    @Volatile
    var consecutiveFailures = 0
        private set

    /**
     * True when the current target's request limiter is busy; false when
     * there is no current target.
     */
    fun isRunnerBusy(): Boolean {
        // Uses the current target, not the up state, so a target that is not up still reports its
        // limiter.
        val current = runner.currentTarget() ?: return false
        return limiterFor(current.udid).isBusy()
    }

    /** Forget the failure counter and the auto-restart state. */
    fun reset() {
        autoRestart.reset()
        consecutiveFailures = 0
    }

    /**
     * View-hierarchy fetch, excluding blank app ids. After an exception the
     * request is retried once unless the limiter is busy or the feature is off.
     * Returns null on failure.
     */
    @Suppress("MagicNumber") // raw HTTP-protocol constants (success range, timeouts, failure counters)
    fun fetchViewHierarchy(excludedAppIds: List<String>): String? {
        if (runner.isStopped()) return null
        val current = runner.currentUp() ?: return null

        // Build the appIds JSON array.
        val appIdsJson = excludedAppIds
            .filter { it.isNotBlank() }
            .joinToString(
                prefix = "[",
                postfix = "]",
            ) { id -> HttpRequestFactory.appIdJson(id) }
        // Built once outside the loop so both attempts send the same body.
        val body = """{"appIds":$appIdsJson,"excludeKeyboardElements":false}"""

        // Two attempts at most. A non-2xx reply retries without checking the limiter or the
        // feature flag. An exception on the first attempt retries only if both checks pass.
        // RunActiveException returns null without counting a failure.
        for (attempt in 0 until 2) {
            try {
                val (code, text) = requestWithGate(
                    current = current,
                    kind = RequestKind.VIEW_HIERARCHY,
                    timeoutMs = 35_000L,
                ) { udid, port ->
                    http.requestViewHierarchy(
                        url = "$udid/viewHierarchy",
                        body = body,
                        connectTimeoutMs = 5000,
                        localPort = port,
                    )
                }
                // Falls through to the next attempt. After a second non-2xx reply, the round
                // counts as one failure.
                if (code !in 200..299) {
                    AppLogger.w(TAG, "ViewHierarchy error $code: $text")
                    continue
                }
                // Any success clears both the streak and the restart budget, so restarts are spent
                // only on unbroken failure runs.
                consecutiveFailures = 0
                autoRestart.reset()
                return text
            } catch (e: WdaGateBusyException) {
                // Busy: the caller handles it.
                throw e
            } catch (e: RunActiveException) {
                // Another action holds the runner: skip this round.
                return null
            } catch (e: Exception) {
                AppLogger.w(TAG, "Hierarchy request failed (attempt ${attempt + 1}/2): ${e.message}")
                if (attempt == 1) break
                // Limiter busy or feature off: stop retrying.
                if (limiterFor(current.target.udid).isBusy()) break
                if (!featureOn()) break
                // Otherwise retry once more.
            }
        }

        // Count the failed round; restart the runner after too many in a row while the user is idle.
        consecutiveFailures++
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES && !busyMonitor.state.value) {
            // The counter rises once per round, not per attempt. The eighth failed round in a row
            // triggers a restart, but only while the busy monitor reports false.
            attemptAutoRestart(current)
        }
        return null
    }

    /**
     * `/screenshot` capture. Returns decoded PNG bytes + dimensions, or null on
     * failure. One shot, no retry loop.
     */
    @Suppress("MagicNumber") // raw HTTP-protocol constants (success range, timeouts)
    fun takeScreenshot(): WdaScreenshot? {
        if (runner.isStopped()) return null
        val current = runner.currentUp() ?: return null
        return try {
            val (code, text) = requestWithGate(
                current = current,
                kind = RequestKind.SCREENSHOT,
                timeoutMs = 20_000L,
            ) { udid, port ->
                http.requestScreenshot(
                    url = "$udid/screenshot",
                    connectTimeoutMs = 5000,
                    localPort = port,
                )
            }
            if (code !in 200..299 || text == null) {
                AppLogger.w(TAG, "Screenshot error $code: $text")
                return null
            }
            parseScreenshot(text)
        } catch (e: WdaGateBusyException) {
            throw e // busy: caller handles it
        } catch (e: Exception) {
            AppLogger.w(TAG, "Screenshot request failed: ${e.message}")
            null
        }
    }

    /** Run [request] through the target's request limiter and return its result. */
    private fun <T> requestWithGate(
        current: TargetState.Up,
        kind: RequestKind,
        timeoutMs: Long,
        request: (udid: String, port: Int) -> T,
    ): T {
        val limiter = limiterFor(current.target.udid)
        // Wrapped so the same limiter call can run either directly or inside the session.
        val run: () -> T = {
            limiter.send(
                kind = kind,
                timeoutMs = timeoutMs,
                priority = RequestPriority.NORMAL,
            ) { localPort ->
                request(runner.udidOf(current), localPort)
            }
        }
        // Busy: run directly on the limiter. Otherwise go through the runner
        // session, cached and recreated when the handle changes.
        return if (busyMonitor.state.value) run() else sessionFor(current, limiter).execute(run)
    }

    private fun sessionFor(current: TargetState.Up, limiter: ProbeRequest): RunnerSession {
        val cached = cachedSession
        // Compared by identity. A new handle builds a new session and replaces the cached pair.
        if (cached?.first === current.handle) return cached.second
        return RunnerSession(
            udid = current.target.udid,
            handle = current.handle,
            limiterFor = { limiter },
            release = { runner.release(current.handle) },
        ).also { cachedSession = current.handle to it }
    }

    /**
     * Handle and session are stored as one pair so a reader never sees one without the other.
     */
    @Volatile private var cachedSession: Pair<ConnectionJob, RunnerSession>? = null

    // ---- Auto-restart ----

    private fun attemptAutoRestart(current: TargetState.Up) {
        // A false result means the tracker allows no more restarts until reset.
        if (!autoRestart.attempt()) {
            // Budget spent: stop retrying.
            AppLogger.e(TAG, "Auto-restart budget exhausted (${autoRestart.attempts} attempts). Giving up.")
            return
        }
        AppLogger.w(TAG, "Auto-restarting the runner of ${current.target.udid} after $consecutiveFailures consecutive failures")
        // The streak is kept when restart returns false. Each later failed round is then still at
        // or over the limit and tries again until the budget runs out.
        if (runner.restart(current.handle)) consecutiveFailures = 0
    }

    // ---- Parsing ----

    /** Parse the JSON body and base64-decode the "png" field. */
    private fun parseScreenshot(text: String): WdaScreenshot? {
        val root = Json.parseToJsonElement(text).jsonObject
        val b64 = root["png"]?.jsonPrimitive?.content ?: return null
        // A missing or non-numeric width or height becomes 0 rather than failing the capture.
        val width = root["width"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        val height = root["height"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        // Invalid base64, malformed JSON or a non-object root throws here. takeScreenshot catches
        // it and returns null.
        val bytes = Base64.getDecoder().decode(b64)
        return WdaScreenshot(bytes = bytes, width = width, height = height)
    }

    private companion object {
        private const val TAG = "WdaInspectorRequests"

        private const val MAX_CONSECUTIVE_FAILURES: Int = 8
    }
}
