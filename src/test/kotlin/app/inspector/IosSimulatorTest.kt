/*
 * Checks the iOS simulator paths against a folder named by DEVTOOL_SIM_STATE that describes
 * simulators, their screens, apps and accessibility trees. It covers screenshot capture through
 * simctl or an SDK server, the accessibility tree with frames scaled to the screenshot, and device
 * queries. writeSim rebuilds the folder at the start of each test.
 */
package app.inspector

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class IosSimulatorTest {
    private val sim = File(System.getenv("DEVTOOL_SIM_STATE"))
    private val udid = "SIM-TEST-A"

    /** A booted SIM-TEST-A (30×60 screen, one app, a tree of 15×30 points) and a shut down SIM-TEST-OFF. */
    private fun writeSim(): File {
        sim.deleteRecursively()
        val dir = File(sim, udid).apply { mkdirs() }
        // Each line is udid|model|state; only SIM-TEST-A is Booted.
        File(sim, "devices").writeText("SIM-TEST-OFF|iPhone SE|Shutdown\n$udid|iPhone 15|Booted\n")
        ImageIO.write(BufferedImage(30, 60, BufferedImage.TYPE_INT_RGB), "png", File(dir, "screen.png"))
        File(dir, "apps").writeText("com.example.shop\n")
        File(dir, "ax.json").writeText(
            """{"frame":{"x":0,"y":0,"width":15,"height":30},"children":[{"role":"Button","label":"Buy",
            "identifier":"buy","frame":{"x":1,"y":2,"width":5,"height":4},"children":[{"role":"TextField","value":"2"}]}]}""",
        )
        return dir
    }

    @Test
    fun `simctl screenshot, physical device, simctl failure`() = runBlocking<Unit> {
        writeSim()
        val state = InspectorState()
        var physical = 0
        DeviceScreenshotCapture(udid, false, state) { physical++ }.capture(null)
        // The size comes from the 30×60 PNG, and no screenshot file is left in the data folder.
        assertEquals(30 to 60, state.width.value to state.height.value)
        assertTrue(File(AppPaths.dataDir, "inspector-screenshots").list()!!.isEmpty())

        // A udid missing from the devices list counts as a physical iPhone: the callback runs once
        // and the status says so.
        DeviceScreenshotCapture("SIM-TEST-PHONE", false, state) { physical++ }.capture(null)
        assertTrue(state.status.value!!.contains("physical iPhone"))
        assertEquals(1, physical)

        // A shut-down simulator makes capture throw.
        assertFailsWith<HierarchyException> { DeviceScreenshotCapture("SIM-TEST-OFF", false, state) {}.capture(null) }
    }

    @Test
    fun `SDK screenshot, and a refused SDK`() = runBlocking<Unit> {
        writeSim()
        // Binding port 0 and closing it yields a free port for the server; reading its first line
        // waits until it is up.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder(ProcessRunner.resolveCommand("sdk-screenshot"), "--port", "$port", "--udid", udid)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            server.inputStream.bufferedReader().readLine()
            val state = InspectorState()
            DeviceScreenshotCapture(udid, true, state) {}.capture(SdkClient("http://127.0.0.1:$port"))
            assertEquals(30, state.width.value)
        } finally {
            server.destroy()
            server.waitFor()
        }
        // With the server gone the same address refuses, and the error message says so.
        val refused = assertFailsWith<HierarchyException> { DeviceScreenshotCapture(udid, true, InspectorState()) {}.capture(SdkClient("http://127.0.0.1:$port")) }
        assertTrue("refused" in refused.message!!)
    }

    @Test
    fun `accessibility tree after a denial, frames scaled`() {
        val dir = writeSim()
        File(dir, "ax-denied").createNewFile()
        val state = InspectorState()
        val capture = IosHierarchyCapture(state)
        capture.captureIosHierarchy(udid, 30, 60)
        // While the denial marker exists, the status asks for access and no nodes are published.
        assertTrue(state.status.value!!.contains("Grant Accessibility"))
        assertTrue(state.nodes.value.isEmpty())

        File(dir, "ax-denied").delete()
        capture.captureIosHierarchy(udid, 30, 60)
        assertNull(state.status.value)
        assertEquals("AX Bridge (2)", state.hierarchyLabel.value)
        val (buy, field) = state.nodes.value
        assertEquals(listOf("Buy", "buy", "Button"), listOf(buy.label(), buy.testTag(), buy.className()))
        // The 15×30-point tree is scaled onto the 30×60 screen by a factor of 2: Buy's frame x 1,
        // y 2, width 5, height 4 gives left 2, top 4, right 12, bottom 12.
        assertEquals(listOf(2, 4, 12, 12), listOf(buy.left, buy.top, buy.right, buy.bottom))
        assertTrue(buy.isClickable() && field.isEditable() && field.text() == "2")
        assertEquals(0 to 0, buy.index() to field.index())
    }

    @Test
    fun `device queries`() = runBlocking<Unit> {
        writeSim()
        assertEquals(udid, IosDeviceQueries.findBootedUdid())
        val info = DeviceInfo(null, "Simulator", "iPhone")
        // A shut-down simulator still gets its model from the devices list.
        assertEquals("iPhone SE", IosDeviceQueries.fetchDeviceInfo("SIM-TEST-OFF", info).model)
        assertEquals(listOf("com.example.shop"), IosDeviceQueries.listRunningApps(udid))
        // simctl error output parses to null rather than to an empty list.
        assertNull(SimctlParser.parseDevices("xcrun: error: unable to find utility \"simctl\""))
    }
}
