package ge.devtool.app.storage

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** Log lines on standard error: `LEVEL/tag: message`. */
object AppLogger {
    fun d(tag: String, msg: String) = log("D", tag, msg, null)
    fun i(tag: String, msg: String) = log("I", tag, msg, null)
    fun w(tag: String, msg: String, throwable: Throwable? = null) = log("W", tag, msg, throwable)
    fun e(tag: String, msg: String, throwable: Throwable? = null) = log("E", tag, msg, throwable)

    private fun log(level: String, tag: String, msg: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $msg")
        throwable?.printStackTrace()
    }
}

/** The program's data folder: `DEVTOOL_HOME`, else `~/.devtool`. */
object AppPaths {
    val dataDir: File
        get() = File(System.getenv("DEVTOOL_HOME") ?: File(System.getProperty("user.home"), ".devtool").path)
    val devToolDir: File get() = File(dataDir, "devtool")
}

/** A scope whose children fail on their own, without cancelling each other. */
fun supervisedScope(dispatcher: CoroutineDispatcher): CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
