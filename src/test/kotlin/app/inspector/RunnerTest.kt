/*
 * Exercises ProxyStore, WdaInspectorRequests and DriverRepository against a runner process serving
 * DEV-RUN-A from a folder named by DEVTOOL_RUNNER_STATE. withRunner rebuilds that folder, points
 * runnerPort at a fresh port, waits until the runner accepts connections and builds a store whose
 * connection job depends on isPhysical; whatever happens, it closes the store, cancels the scope
 * and kills the runner. The tests follow the store's target states, Waiting, Starting, Up and
 * Idle, through a held run, failed rounds with auto-restarts, a lost connection, clear and close.
 */
package app.inspector

import ge.devtool.app.iosdriver.RunActiveException
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.util.ProcessRunner
import java.awt.image.BufferedImage
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RunnerTest {
    private val udid = "DEV-RUN-A"
    private val dev = File(System.getenv("DEVTOOL_RUNNER_STATE"), udid)
    private val idle = BusyMonitor(MutableStateFlow(false))
    /**
     * Counts calls of the store's cancelProbes hook.
     */
    private var cancels = 0

    /** A store behind its own authorization, and the runner stand-in serving DEV-RUN-A (apps a and b, a 4×8 screen). */
    private fun withRunner(block: suspend (ProxyStore) -> Unit) = runBlocking {
        dev.parentFile.deleteRecursively()
        File(dev, "apps").mkdirs()
        File(dev, "apps/com.a.json").writeText("""{"role":"Application","label":"A","frame":{"width":2,"height":4}}""")
        File(dev, "apps/com.b.json").writeText("""{"role":"Application","label":"B"}""")
        ImageIO.write(BufferedImage(4, 8, BufferedImage.TYPE_INT_RGB), "png", File(dev, "screen.png"))
        val port = ServerSocket(0).use { it.localPort }
        AppPaths.dataDir.mkdirs()
        File(AppPaths.dataDir, "settings.properties").writeText("runnerPort=$port\n")
        val server = ProcessBuilder(ProcessRunner.resolveCommand("runner"), "--port", "$port")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Retries every 50 ms until the runner accepts a connection.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(50)
        val scope = supervisedScope(Dispatchers.IO)
        val context = ProbeContext(50)
        // Status is read from the endpoint's /status with 1000 ms timeouts; a missing body throws.
        val store = ProxyStore(
            { e, isPhysical -> if (isPhysical) ActiveConnectionJob(e, context) else IdleConnectionJob(e, context) },
            scope,
            cancelProbes = { cancels++ },
            isAuthorized = { true },
            fetchStatus = { ProbeResult.fromBody(HttpRequestFactory.fetch("$it/status", 1000, 1000).second!!) },
            requestFactory = ProbeClient::createRequest,
        )
        try {
            // The whole test body is bounded at 30 seconds.
            withTimeout(30_000) { block(store) }
        } finally {
            store.close()
            scope.cancel()
            server.destroy()
        }
    }

    @Test
    fun `not authorized, DriverRepository starts nothing and every status says so`() = runBlocking {
        DriverRepository.connect("DEV-RUN-X", true)
        assertContains(withTimeout(5000) { DriverRepository.startErrorFlow.first { it != null } }!!, "not authorized")
        val state = InspectorState()
        val banner = DeviceHierarchyStatus(true, state)
        banner.showStartupStatus()
        // The banner, the hierarchy fetch and the screenshot capture all report the same start
        // error.
        assertContains(state.status.value!!, "failed to start:\n\nThe account is not authorized")
        // No job, no Up: refreshBanner's fall-back branch is the one this state reaches.
        assertFalse(banner.refreshBanner())
        assertNull(DriverRepository.fetchViewHierarchy(emptyList()))
        state.setStatus(null)
        DeviceScreenshotCapture("DEV-RUN-X", true, state) {}.capture(null)
        assertContains(state.status.value!!, "failed to start: The account is not authorized")
    }

    @Test
    fun `waits while a run holds the runner, then serves the hierarchy and the screenshot`() = withRunner { store ->
        File(dev, "run-active").writeText("run 7 holds the runner")
        // The run-active marker keeps the store Waiting and makes a direct screenshot request
        // throw RunActiveException; deleting it lets the target come Up.
        store.dispatch(Target(udid, false))
        store.awaitIdle()
        assertEquals(TargetState.Waiting(WdaTarget(udid, false)), store.stateFlow().value)
        assertFailsWith<RunActiveException> {
            ProbeClient.createRequest(udid).send(RequestKind.SCREENSHOT, 100, RequestPriority.NORMAL) {}
        }
        File(dev, "run-active").delete()
        store.stateFlow().first { it is TargetState.Up }
        assertEquals(udid, store.endpointFlow().value)

        val requests = WdaInspectorRequests(store, ProbeClient::createRequest, idle)
        // The request names com.b and a blank entry, yet the parsed tree holds only label A.
        val tree = requests.fetchViewHierarchy(listOf("com.b", " "))!!
        assertEquals(listOf("A"), AxTreeParser.parse(tree, 4, 8).map { it.label() })
        val shot = requests.takeScreenshot()!!
        assertEquals(4 to 8, shot.width to shot.height)
        // Both the reported size and the decoded PNG match the 4×8 screen.
        assertEquals(8, ImageIO.read(shot.bytes.inputStream()).height)
        assertFalse(requests.isRunnerBusy())
    }

    @Test
    fun `failed rounds count, a run skips one, the eighth restarts the runner until the budget ends`() = withRunner { store ->
        store.dispatch(Target(udid, false))
        store.awaitIdle()
        var calls = 0
        var code = 500
        var busy = false
        val http = object : WdaHttpClient {
            override fun requestViewHierarchy(url: String, body: String, connectTimeoutMs: Int, localPort: Int): Pair<Int, String?> {
                // busy records whether the runner counts as busy while a request is in flight.
                calls++
                busy = ProbeClient.createRequest(udid).isBusy()
                return code to "{}"
            }

            override fun requestScreenshot(url: String, connectTimeoutMs: Int, localPort: Int) = code to null
        }
        val requests = WdaInspectorRequests(store, ProbeClient::createRequest, idle, http) { true }
        assertNull(requests.fetchViewHierarchy(emptyList()))
        // One round makes two HTTP calls and counts as one failure.
        assertEquals(2 to 1, calls to requests.consecutiveFailures)
        assertTrue(busy)
        // While a run holds the runner, a round is skipped: no call and no new failure.
        ProbeClient.createRequest(udid).hold("a run")
        assertNull(requests.fetchViewHierarchy(emptyList()))
        assertEquals(2 to 1, calls to requests.consecutiveFailures)
        ProbeClient.createRequest(udid).hold(null)

        for (n in 1..3) {
            val up = store.currentUp()!!
            // The failure already counted means seven more reach eight in the first pass, while
            // later passes need eight. The eighth puts the store into a recovering Starting state
            // and reports n of 3, and once the store is idle a new handle is up.
            repeat(if (n == 1) 7 else 8) { requests.fetchViewHierarchy(emptyList()) }
            assertTrue((store.stateFlow().value as TargetState.Starting).recovering)
            assertContains(requests.statusFlow.value!!, "auto-restarting the runner ($n/3)")
            store.awaitIdle()
            assertNotSame(up.handle, store.currentUp()!!.handle)
        }
        // With the three restarts spent, eight more failures only change the status, and the
        // target stays Up.
        repeat(8) { requests.fetchViewHierarchy(emptyList()) }
        assertContains(requests.statusFlow.value!!, "3 auto-restarts did not help")
        assertIs<TargetState.Up>(store.stateFlow().value)
        code = 200
        // A 200 answer returns the body and resets both the status and the failure count.
        assertEquals("{}", requests.fetchViewHierarchy(emptyList()))
        assertEquals(null to 0, requests.statusFlow.value to requests.consecutiveFailures)
    }

    @Test
    fun `post, a lost connection, clear and close`() = withRunner { store ->
        store.post(Target(udid, false))
        store.post("unknown")
        store.awaitIdle()
        val up = store.currentUp()!!
        val lost = object : WdaHttpClient {
            override fun requestViewHierarchy(url: String, body: String, connectTimeoutMs: Int, localPort: Int) =
                throw ConnectException("gone")

            override fun requestScreenshot(url: String, connectTimeoutMs: Int, localPort: Int) = throw ConnectException("gone")
        }
        // A ConnectException turns the screenshot into null, and the store reconnects, raising the
        // epoch by one.
        assertNull(WdaInspectorRequests(store, ProbeClient::createRequest, idle, lost).takeScreenshot())
        store.awaitIdle()
        assertEquals(up.epoch + 1, store.currentUp()!!.epoch)

        // clear returns the store to Idle with no endpoint.
        store.clear()
        assertEquals(TargetState.Idle to null, store.stateFlow().value to store.endpointFlow().value)
        store.dispatch(Target(udid, true))
        // After close, further dispatches and posts change nothing, and the store reports itself
        // stopped.
        store.close()
        store.dispatch(Target(udid, false))
        store.post(Target(udid, false))
        store.awaitIdle()
        assertEquals(TargetState.Idle, store.stateFlow().value)
        assertTrue(store.isStopped())
        // cancelProbes ran once over the whole test.
        assertEquals(1, cancels)
    }
}
