/*
 * Tests the inspector controller against fake devices: each test writes a settings file choosing
 * the screen source, fills a per-serial folder under DEVTOOL_ADB_STATE with files such as
 * screen.png, hierarchy.xml, delay or focus, then drives the controller and checks the state flows
 * of its InspectorState. A controller is built with a serial, its state and its own scope, and
 * every test that builds one ends with dispose. The shared XML holds three nodes, two of them
 * clickable, and the expected counts and labels come from it.
 */
package app.inspector

import ge.devtool.app.storage.AppPaths
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class AndroidTest {
    /**
     * A FrameLayout root holding an EditText with content-desc Search and a Button with
     * content-desc Buy; flattened this gives 3 nodes, and the EditText's bounds end at 29,9.
     */
    private val xml = """<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation="0">""" +
        """<node index="0" class="android.widget.FrameLayout" content-desc="" bounds="[0,0][30,50]">""" +
        """<node index="0" class="android.widget.EditText" content-desc="Search" hint="Query" resource-id="app:id/q" """ +
        """clickable="true" bounds="[1,1][29,9]"/><node index="1" text="Buy" class="android.widget.Button" """ +
        """content-desc="Buy" clickable="true" bounds="[1,10][29,20]"/></node></hierarchy>"""

    /**
     * Overwrites the whole settings file, so the screen source is the only setting each test sets.
     */
    private fun settings(source: ScreenSource) =
        File(AppPaths.dataDir.apply { mkdirs() }, "settings.properties").writeText("screenSource=$source\n")

    /** A fresh device [serial] with [files] (name to text or bytes). */
    private fun device(serial: String, vararg files: Pair<String, Any>): File {
        // The folder is wiped and recreated so that only the files passed in this call exist,
        // which lets a test remove screen.png or hierarchy.xml to make that step fail.
        val dir = File(System.getenv("DEVTOOL_ADB_STATE"), serial).apply { deleteRecursively(); mkdirs() }
        // A ByteArray is written as is and anything else as its text, so the Int 30 becomes the
        // two characters "30".
        files.forEach { (name, v) -> File(dir, name).writeBytes(v as? ByteArray ?: v.toString().toByteArray()) }
        return dir
    }

    /**
     * A blank RGB image of w by h encoded as PNG; png(3, 5) is what makes the expected size 3 to
     * 5.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream()
        .also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * The state is paired with its controller so a test can read the flows the controller writes.
     */
    private fun ctl(serial: String?) = InspectorState().let { it to InspectorController(serial, "", it, CoroutineScope(Job())) }

    @Test
    fun `screencap sets the screenshot and its size`() = runBlocking {
        settings(ScreenSource.ADB)
        val (state, c) = ctl("emu-android-shot")
        device("emu-android-shot", "screen.png" to png(3, 5))
        c.captureScreenshot()
        assertNotNull(state.screenshot.value)
        assertEquals(3 to 5, state.width.value to state.height.value)
        c.dispose()
    }

    @Test
    fun `screencap failing or undecodable gives its HierarchyException`() = runBlocking {
        settings(ScreenSource.ADB)
        val (_, c) = ctl("emu-android-bad")
        val dir = device("emu-android-bad")
        // The folder has no screen.png yet, so screencap fails with exit=1; the next step writes
        // text that is not a PNG, which must fail at decoding instead.
        assertTrue("exit=1" in assertFailsWith<HierarchyException> { c.captureScreenshot() }.message!!)
        File(dir, "screen.png").writeText("not a png")
        assertTrue("decode" in assertFailsWith<HierarchyException> { c.captureScreenshot() }.message!!)
        c.dispose()
    }

    @Test
    fun `a round refreshes the tree though screencap failed, and the screencap warning stays`() = runBlocking {
        settings(ScreenSource.ADB)
        val (state, c) = ctl("emu-android-round")
        device("emu-android-round", "hierarchy.xml" to xml)
        // The polling loop runs on IO until the screencap warning shows up in state.error or 20
        // seconds pass, and the tree is then checked to have been refreshed regardless.
        val loop = CoroutineScope(Dispatchers.IO).poll(state) { c.refresh() }
        val warning = withTimeout(20_000) { state.error.first { it != null } }
        loop.cancelAndJoin()
        assertTrue("exit=1" in warning!!)
        assertEquals(3, state.nodes.value.size)
        c.dispose()
    }

    @Test
    fun `screencap timeout`() = runBlocking {
        settings(ScreenSource.ADB)
        val (_, c) = ctl("emu-android-slow")
        device("emu-android-slow", "screen.png" to png(3, 5), "delay" to 30)
        assertTrue("didn't finish" in assertFailsWith<HierarchyException> { c.captureScreenshot() }.message!!)
        c.dispose()
    }

    @Test
    fun `UIAutomator tree, and a failed dump shows why`() = runBlocking {
        settings(ScreenSource.ADB)
        val (state, c) = ctl("emu-android-tree")
        val dir = device("emu-android-tree", "hierarchy.xml" to xml)
        c.refreshTree()
        assertEquals(3, state.nodes.value.size)
        val search = state.nodes.value[1]
        assertEquals(listOf("Query", "app:id/q", "29,9"), listOf(search.hint(), search.resourceId(), "${search.right},${search.bottom}"))
        assertTrue(search.isEditable())
        assertEquals(2, state.nodeCount.value)
        assertEquals(listOf("Search", "Buy"), state.labels.value)
        assertEquals("UIAutomator", state.hierarchyLabel.value)
        File(dir, "hierarchy.xml").delete()
        c.refreshTree()
        assertEquals(emptyList(), state.nodes.value)
        assertTrue("uiautomator dump failed" in state.status.value!!)
        c.dispose()
    }

    @Test
    fun `DEVICE source takes frame and tree from the driver`() = runBlocking {
        settings(ScreenSource.DEVICE)
        val (state, c) = ctl("emu-android-dev")
        val dir = device("emu-android-dev", "hierarchy.xml" to xml, "screen.png" to png(3, 5))
        c.captureScreenshot()
        // With the DEVICE source screencap does not set the screenshot; refreshTree takes frame
        // and tree from the driver instead.
        assertNull(state.screenshot.value)
        c.refreshTree()
        assertEquals(3 to 3, state.width.value to state.nodes.value.size)
        // Emptying the nodes first shows that the failed refresh below still stored the tree
        // before the frame failed to decode.
        state.nodes.value = emptyList()
        File(dir, "screen.png").writeText("not a png")
        assertTrue("decode" in assertFailsWith<HierarchyException> { c.refreshTree() }.message!!)
        assertEquals(3, state.nodes.value.size)
        c.dispose()
    }

    @Test
    fun `no serial clears the tree`() = runBlocking {
        settings(ScreenSource.ADB)
        val (state, c) = ctl(null)
        state.nodes.value = listOf(UiNode())
        c.refreshTree()
        assertEquals(emptyList(), state.nodes.value)
        assertTrue("No device serial" in state.status.value!!)
    }

    @Test
    fun `focused app from dumpsys window, noise dropped, cached`() {
        val dir = device("emu-android-focus", "focus" to "com.example.shop/com.example.shop.MainActivity")
        val session = ShellSession("emu-android-focus", FallbackShell("emu-android-focus"))
        val cache = FocusedWindowCache(session)
        assertEquals("com.example.shop", cache.getFocusedWindow())
        // The file changes at once, but the cached answer must still be the earlier package.
        File(dir, "focus").writeText("StatusBar")
        assertEquals("com.example.shop", cache.getFocusedWindow())
        // After the wait the cache is read anew, and StatusBar is expected to be dropped as noise,
        // giving null.
        Thread.sleep(800)
        assertNull(cache.getFocusedWindow())
        session.close()
    }

    @Test
    fun `dispose closes the driver and the persistent shell`() {
        device("emu-android-close")
        var shell: FallbackShell? = null
        var closed = false
        val c = InspectorController("emu-android-close", "", InspectorState(), CoroutineScope(Job()), { s, f ->
            shell = f
            // Delegates everything to the real driver but records close, and keeps the shell the
            // factory got so its state can be checked after dispose.
            object : Driver by DriverFactory(s, f) { override fun close() { closed = true } }
        })
        assertEquals("hi\n", shell!!.execute("echo hi", 5000)?.stdout)
        c.dispose()
        assertTrue(closed)
        // A closed shell is expected to answer null rather than run the command.
        assertNull(shell!!.execute("echo hi", 5000))
    }
}
