package app.inspector

import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A simulator of `simctl list devices`; [model] is its name, e.g. "iPhone 15". */
data class SimDevice(val udid: String, val isBooted: Boolean, val model: String)

/** What the start shows of the inspected device. */
data class DeviceInfo(val udid: String?, val name: String, val model: String)

object SimctlParser {
    /** The `xcrun` arguments that list the simulators as JSON. */
    fun xcrunPrefix(): List<String> = listOf("simctl", "list", "devices", "-j")

    /** The devices of every runtime, or null when [json] is not simctl's listing. */
    fun parseDevices(json: String): List<SimDevice>? = try {
        Json.parseToJsonElement(json).jsonObject["devices"]!!.jsonObject.values.flatMap { runtime ->
            (runtime as JsonArray).map {
                val d = it.jsonObject
                SimDevice(d.str("udid")!!, d.str("state") == "Booted", d.str("name") ?: d.str("deviceTypeIdentifier") ?: "")
            }
        }
    } catch (_: Exception) { null }
}

object LaunchctlParser {
    private val app = Regex("UIKitApplication:([^\\[\\s]+)")

    /** Bundle ids of the `UIKitApplication:<id>[…]` labels of `launchctl list`. */
    fun parseApps(output: String): List<String> =
        output.lines().mapNotNull { app.find(it)?.groupValues?.get(1) }.distinct()
}

object ToolLocator {
    /** The accessibility hierarchy tool `ax-hierarchy` on PATH. */
    fun locate(): File = File(ProcessRunner.resolveCommand("ax-hierarchy"))
}

/** The accessibility tree JSON: nodes with role, label, value, identifier, placeholder, frame (points), children. */
object AxTreeParser {
    private val clickable = setOf("Button", "Link", "Cell", "MenuItem", "Tab", "Switch", "CheckBox")
    private val editable = setOf("TextField", "SecureTextField", "SearchField", "TextView")
    private val scrollable = setOf("ScrollView", "Table", "CollectionView")

    /** Blank, `{}`, unreadable, or a root without children: the tool was denied access. */
    fun isEmptyTree(json: String): Boolean = try {
        (Json.parseToJsonElement(json).jsonObject["children"] as? JsonArray).isNullOrEmpty()
    } catch (_: Exception) { true }

    /** All nodes under the root, depth first, each indexed among its siblings, frames scaled from points to an [imgW]×[imgH] image. */
    fun parse(json: String, imgW: Int, imgH: Int): List<UiNode> {
        val root = Json.parseToJsonElement(json).jsonObject
        val rf = root["frame"]?.jsonObject
        val sx = imgW / (rf?.num("width")?.takeIf { it > 0 } ?: imgW.toDouble())
        val sy = imgH / (rf?.num("height")?.takeIf { it > 0 } ?: imgH.toDouble())
        val out = mutableListOf<UiNode>()
        fun walk(n: JsonObject, index: Int) {
            val role = n.str("role") ?: ""
            val f = n["frame"]?.jsonObject
            val x = f?.num("x") ?: 0.0
            val y = f?.num("y") ?: 0.0
            out += UiNode(
                text = n.str("value") ?: "",
                label = n.str("label") ?: "",
                hint = n.str("placeholder") ?: "",
                testTag = n.str("identifier") ?: "",
                className = role,
                index = index,
                clickable = role in clickable,
                editable = role in editable,
                scrollable = role in scrollable,
                left = (x * sx).roundToInt(),
                top = (y * sy).roundToInt(),
                right = ((x + (f?.num("width") ?: 0.0)) * sx).roundToInt(),
                bottom = ((y + (f?.num("height") ?: 0.0)) * sy).roundToInt(),
            )
            (n["children"] as? JsonArray)?.forEachIndexed { i, c -> walk(c.jsonObject, i) }
        }
        (root["children"] as? JsonArray)?.forEachIndexed { i, c -> walk(c.jsonObject, i) }
        return out
    }
}

/** The in-app SDK's HTTP server at [baseUrl]. */
class SdkClient(private val baseUrl: String) {
    /** The PNG of GET /screenshot; a non-2xx answer, a failed connection or a timeout throws [HierarchyException]. */
    fun screenshot(): ByteArray {
        val c = URI("${baseUrl.trimEnd('/')}/screenshot").toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10_000
        try {
            if (c.responseCode !in 200..299) throw HierarchyException("SDK /screenshot answered ${c.responseCode}")
            return c.inputStream.readBytes()
        } catch (e: IOException) {
            throw HierarchyException("SDK /screenshot at $baseUrl failed: ${e.message}")
        } finally {
            c.disconnect()
        }
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
private fun JsonObject.num(key: String): Double? = this[key]?.jsonPrimitive?.doubleOrNull
