/*
 * Runs InspectorController against sdk-app processes and a per-serial folder under
 * target/adb-state whose files describe the device: the focused app, stopped apps, port forwards
 * and each app's SDK tree and state. Each test writes settings that select the in-app source,
 * starts SDK processes, then calls texts() to force one refresh and compares the node texts,
 * hierarchy label and mirrored state. Teardown disposes the controllers before killing the SDK
 * processes and cancelling the shared scope.
 */
package app.inspector

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class InAppSdkTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val sdks = mutableListOf<Process>()
    private val controllers = mutableListOf<InspectorController>()
    /**
     * One state serves every controller of a test, which is why texts() empties its nodes before
     * each refresh.
     */
    private val state = InspectorState()
    private lateinit var dev: File

    @AfterTest
    fun stop() {
        controllers.forEach { it.dispose() }
        sdks.forEach { it.destroy() }
        scope.cancel()
    }

    private fun setUp(serial: String, appId: String, fallback: Boolean = true, focus: String? = null): InspectorController {
        File("target/devtool-home").mkdirs()
        // screenSource picks the in-app SDK; autoFallback decides whether UIAutomator is used when
        // the SDK has no on-screen nodes.
        File("target/devtool-home/settings.properties").writeText("screenSource=IN_APP\nautoFallback=$fallback\n")
        dev = File("target/adb-state/$serial").apply { deleteRecursively(); mkdirs() }
        // The focus file names the foreground activity as package/activity.
        focus?.let { File(dev, "focus").writeText("$it/.Main") }
        return InspectorController(serial, appId, state, scope).also { controllers += it }
    }

    /** The app [pkg]'s SDK state: one on-screen button [text] and one off-screen node. */
    private fun app(pkg: String, text: String = "Buy", label: String = "in-app-sdk", complete: Boolean = true, onScreen: Boolean = true) {
        val dir = File(dev, "apps/$pkg").apply { mkdirs() }
        File(dir, "tree.json").writeText(
            """{"complete":$complete,"nodes":[{"text":"$text","clickable":true,"onScreen":$onScreen,"bounds":[0,0,9,9],""" +
                """"children":[{"text":"Off","onScreen":false}]}]}""",
        )
        File(dir, "state.json").writeText(
            """{"mode":"A","package":"$pkg","label":"$label","overlay":{"text":"Sale"},"info":{"version":"1.2","screen":"Main"}}""",
        )
    }

    /**
     * Without a package the --app flag is left out; reading one line blocks until the process
     * prints its first output.
     */
    private fun sdk(pkg: String?): Process =
        ProcessBuilder(listOfNotNull("sdk-app", "--serial", dev.name, pkg?.let { "--app" }, pkg)).start().also {
            sdks += it
            it.inputStream.bufferedReader().readLine()
        }

    private fun InspectorController.texts(): List<String> {
        state.nodes.value = emptyList()
        runBlocking { refreshTree() }
        return state.nodes.value.map { it.text() }
    }

    private fun File.lines(name: String) = File(this, name).takeIf { it.exists() }?.readLines().orEmpty()

    @Test
    fun `a configured app is dumped through its SDK, its state mirrored, incomplete trees retried`() {
        val c = setUp("emu-sdk-1", "com.example.shop")
        app("com.example.shop")
        sdk("com.example.shop")
        assertEquals(listOf("Buy"), c.texts())
        assertEquals("In-app SDK (1)", state.hierarchyLabel.value)
        assertEquals("com.example.shop", state.currentPackage.value)
        assertEquals(OverlayState("Sale"), state.overlay.value)
        assertEquals(AppState("1.2", "Main"), state.details.value)
        // An incomplete tree labelled scenario still yields Buy, but the log, emptied first, shows
        // four dumps for that one refresh, and the label becomes Dev Scenario.
        app("com.example.shop", label = "scenario", complete = false)
        File(dev, "apps/com.example.shop/dumps.log").delete()
        assertEquals(listOf("Buy"), c.texts())
        assertEquals("Dev Scenario (1)", state.hierarchyLabel.value)
        assertEquals(4, dev.lines("apps/com.example.shop/dumps.log").size)
        assertEquals("scenario", state.selectedLabel.value)
    }

    @Test
    fun `an auto-detected target follows the focused app, and forwards are removed`() {
        val c = setUp("emu-sdk-2", "*", focus = "com.example.a")
        app("com.example.a", "A")
        app("com.example.b", "B")
        app("devtool", "Plain")
        listOf("com.example.a", "com.example.b", null).forEach { sdk(it) }
        assertEquals(listOf("A"), c.texts())
        File(dev, "focus").writeText("com.example.b/.Main")
        // The sleep gives the controller time to notice the new focus before the next refresh.
        Thread.sleep(800)
        assertEquals(listOf("B"), c.texts())
        val ports = File("target/devtool-home/devtool/ports-emu-sdk-2.properties")
        // Following b drops a's entry from the ports file and keeps one forward, which
        // clearPendingForward removes along with b's entry.
        assertFalse("com.example.a" in ports.readText())
        assertEquals(1, File(dev, "forwards").list()!!.size)
        c.tree.clearPendingForward()
        assertFalse("com.example.b" in ports.readText())
        assertEquals(0, File(dev, "forwards").list()!!.size)
        File(dev, "focus").delete()
        Thread.sleep(800)
        // With no focus file, the refresh shows the Plain tree written under devtool.
        assertEquals(listOf("Plain"), c.texts())
    }

    @Test
    fun `a configured app gets a reconnect, then a restart`() {
        val c = setUp("emu-sdk-3", "com.example.shop")
        app("com.example.shop")
        val first = sdk("com.example.shop")
        assertEquals(listOf("Buy"), c.texts())
        // Once a new SDK runs, the killed one's app is reached again with no launch; only a
        // stopped app gets launched.
        first.destroy()
        first.waitFor()
        sdk("com.example.shop")
        assertEquals(listOf("Buy"), c.texts())
        assertEquals(emptyList(), dev.lines("launches"))
        File(dev, "stopped").mkdirs()
        File(dev, "stopped/com.example.shop").writeText("")
        assertEquals(listOf("Buy"), c.texts())
        assertEquals(listOf("com.example.shop"), dev.lines("launches"))
    }

    @Test
    fun `an auto-detected app is not restarted, and failures skip its rounds at the poll pace until a success`() {
        // The empty appId leaves the app auto-detected, and with fallback off UIAutomator is never
        // used.
        val c = setUp("emu-sdk-4", "", fallback = false, focus = "com.example.a")
        app("com.example.a")
        sdk("com.example.a")
        val stopped = File(dev, "stopped/com.example.a").apply { parentFile.mkdirs() }
        stopped.writeText("")
        // Three failed rounds leave the stopped marker in place, so no restart was attempted.
        repeat(3) { assertEquals(emptyList(), c.texts()) }
        assertTrue(stopped.exists())
        stopped.delete()
        // With the app back, three more rounds at the poll pace are skipped without any dump, and
        // the next one succeeds.
        repeat(3) {
            Thread.sleep(ProxyAuthSource.settings().value.pollIntervalMs())
            assertEquals(emptyList(), c.texts())
        }
        assertEquals(emptyList(), dev.lines("apps/com.example.a/dumps.log"))
        assertEquals(listOf("Buy"), c.texts())
        stopped.writeText("")
        // After a success, two failures skip nothing: the next refresh dumps at once.
        repeat(2) { assertEquals(emptyList(), c.texts()) }
        stopped.delete()
        assertEquals(listOf("Buy"), c.texts())
        assertEquals(emptyList(), dev.lines("launches"))
    }

    @Test
    fun `without on-screen nodes the tree comes from UIAutomator, or with fallback off nothing is shown`() {
        val c = setUp("emu-sdk-5", "*", focus = "com.example.a")
        // All SDK nodes are off screen, so with fallback on the tree comes from hierarchy.xml.
        app("com.example.a", onScreen = false)
        sdk("com.example.a")
        File(dev, "hierarchy.xml").writeText(
            """<hierarchy><node text="Native" class="android.widget.Button" bounds="[0,0][9,9]"/></hierarchy>""",
        )
        assertEquals(listOf("Native"), c.texts())
        assertEquals("UIAutomator", state.hierarchyLabel.value)
        File("target/devtool-home/settings.properties").writeText("screenSource=IN_APP\nautoFallback=false\n")
        File(dev, "stopped").mkdirs()
        File(dev, "stopped/com.example.a").writeText("")
        state.searchQuery.value = "Native"
        // With fallback off and the app stopped, the tree is empty, the search is cleared and the
        // status says why.
        assertEquals(emptyList(), c.texts())
        assertEquals("", state.searchQuery.value)
        assertTrue(state.status.value!!.startsWith("The In-app SDK driver has no screen"))
    }
}
