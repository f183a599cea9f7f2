package app.inspector

/** Screenshot image data with its pixel size. */
data class WdaScreenshot(val bytes: ByteArray, val width: Int, val height: Int)
