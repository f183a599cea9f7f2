package app.inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Asks the store to connect to the runner of device [endpoint] (its UDID); for a physical device ([isPhysical]) the runner is launched first. */
data class Target(val endpoint: String, val isPhysical: Boolean)

/** A `/status` answer: [ready] to serve, or the [rejection] of a run that holds the runner. */
data class ProbeResult(val ready: Boolean, val rejection: String?) {
    companion object {
        /** Parses `{"ready":…,"rejection":…}`; an unreadable body is not ready. */
        fun fromBody(body: String): ProbeResult = runCatching {
            val o = Json.parseToJsonElement(body).jsonObject
            ProbeResult(o["ready"]?.jsonPrimitive?.booleanOrNull == true, o["rejection"]?.jsonPrimitive?.contentOrNull)
        }.getOrDefault(ProbeResult(false, null))
    }
}

/** How connection jobs poll `/status`: [pollMs] between probes. */
open class ProbeContext(val pollMs: Long) {
    object Default : ProbeContext(500)
}

/** Something running against a runner that `cancelProbes` stops. */
interface Probe {
    fun cancel(context: ProbeContext)
}

/** The running members of one kind. */
open class RunningSet<T : Probe> {
    private val items = ConcurrentHashMap.newKeySet<T>()
    fun add(item: T) = items.add(item)
    fun remove(item: T) = items.remove(item)
    protected fun all(): List<T> = items.toList()
}

/** The running connection jobs. */
class ProbeRegistry private constructor() : RunningSet<ConnectionJob>() {
    fun probes(): List<ConnectionJob> = all()

    companion object {
        private val instance = ProbeRegistry()
        fun current(): ProbeRegistry = instance
    }
}

/** The runner sessions running a request. */
class ProbeSet private constructor() : RunningSet<RunnerSession>() {
    fun tasks(): List<RunnerSession> = all()

    companion object {
        private val instance = ProbeSet()
        fun current(): ProbeSet = instance
    }
}

/** Brings up the runner of [endpoint] and waits until its `/status` says ready; the handle of an Up state. */
abstract class ConnectionJob(val endpoint: String, private val context: ProbeContext) : Probe {
    @Volatile
    var isCancelled = false
        private set

    /** Starts the runner, when this job does; throws with the reason when it cannot. */
    protected abstract fun launch()

    /**
     * Launches, then polls [fetchStatus] and hands each answer to [onStatus] until the runner is
     * ready (true) or the job is cancelled (false).
     */
    suspend fun await(fetchStatus: (String) -> ProbeResult?, onStatus: (ProbeResult?) -> Unit): Boolean {
        ProbeRegistry.current().add(this)
        try {
            launch()
            while (!isCancelled) {
                val result = runCatching { fetchStatus(endpoint) }.getOrNull()
                if (isCancelled) break
                onStatus(result)
                if (result?.ready == true && result.rejection == null) return true
                delay(context.pollMs)
            }
            return false
        } finally {
            ProbeRegistry.current().remove(this)
        }
    }

    /** Stops this job when it runs on [context]. */
    override fun cancel(context: ProbeContext) {
        if (context == this.context) isCancelled = true
    }
}

/** Launches the runner on the device through `xcrun devicectl`, then waits for it. */
class ActiveConnectionJob(endpoint: String, context: ProbeContext) : ConnectionJob(endpoint, context) {
    override fun launch() {
        val command = listOf("devicectl", "device", "process", "launch", "--device", endpoint, RUNNER_BUNDLE_ID)
        val out = ProcessRunner.runBlocking(listOf(ProcessRunner.resolveCommand("xcrun")) + command, 60.seconds)
        check(out.isSuccess) { "Runner launch failed (exit ${out.exitCode}): ${out.text.trim()}" }
    }

    private companion object {
        const val RUNNER_BUNDLE_ID = "ge.devtool.driver.xctrunner"
    }
}

/** Waits for a runner that is already up. */
class IdleConnectionJob(endpoint: String, context: ProbeContext) : ConnectionJob(endpoint, context) {
    override fun launch() = Unit
}

/**
 * The runner connection of one device at a time: Idle → Starting → Up, and Waiting while a run
 * holds the runner. Nothing starts while the account is not authorized.
 */
class ProxyStore(
    private val jobFactory: (String, Boolean) -> ConnectionJob,
    private val scope: CoroutineScope,
    private val cancelProbes: () -> Unit,
    private val isAuthorized: () -> Boolean,
    private val fetchStatus: (String) -> ProbeResult?,
    private val requestFactory: (String) -> ProbeRequest,
) {
    private val lock = Any()
    private val state = MutableStateFlow<TargetState>(TargetState.Idle)
    private val endpoint = MutableStateFlow<String?>(null)
    private val pending = MutableStateFlow(0)
    private val queue = Channel<Any>(Channel.UNLIMITED)
    private var connection: ConnectionJob? = null
    private var running: Job? = null
    private var epoch = 0L

    @Volatile
    private var stopped = false

    init {
        scope.launch {
            for (event in queue) {
                dispatch(event)
                pending.update { it - 1 }
            }
        }
    }

    fun stateFlow(): StateFlow<TargetState> = state

    /** The UDID of the current target, or null. */
    fun endpointFlow(): StateFlow<String?> = endpoint

    /** Handles [event] now; [Target] is the one event. Ignored after [close]. */
    fun dispatch(event: Any) {
        synchronized(lock) {
            if (stopped) return
            if (event is Target) connect(WdaTarget(event.endpoint, event.isPhysical), false)
            else AppLogger.w(TAG, "Unknown event $event")
        }
    }

    /** Queues [event] for [dispatch] on the store's scope. */
    fun post(event: Any) {
        if (stopped) return
        pending.update { it + 1 }
        if (queue.trySend(event).isFailure) pending.update { it - 1 }
    }

    /** Drops the target: back to Idle. */
    fun clear() {
        synchronized(lock) { connect(null, false) }
    }

    /** Idle for good: probes and tasks are cancelled, later events are ignored. */
    fun close() {
        synchronized(lock) {
            stopped = true
            connect(null, false)
        }
        queue.close()
        cancelProbes()
    }

    /** Suspends until the posted events are handled and no connection job runs. */
    suspend fun awaitIdle() {
        pending.first { it == 0 }
        state.first { it !is TargetState.Starting || it.job == null }
    }

    fun currentTarget(): WdaTarget? = targetOf(state.value)

    fun currentUp(): TargetState.Up? = state.value as? TargetState.Up

    fun isStopped(): Boolean = stopped

    fun udidOf(up: TargetState.Up): String = up.target.udid

    /** A lost connection: back to Starting, when [handle] is the one up. */
    fun release(handle: ConnectionJob) {
        synchronized(lock) { reconnect(handle, false) }
    }

    /** Relaunches the runner behind [handle] (Starting, recovering); false when [handle] is not up. */
    fun restart(handle: ConnectionJob): Boolean = synchronized(lock) { reconnect(handle, true) }

    private fun reconnect(handle: ConnectionJob, recovering: Boolean): Boolean {
        val up = currentUp()?.takeIf { it.handle === handle && !stopped } ?: return false
        connect(up.target, recovering)
        return true
    }

    /** Under [lock]: stops the running connection, then connects to [target] or goes Idle. */
    private fun connect(target: WdaTarget?, recovering: Boolean) {
        running?.cancel()
        running = null
        connection = null
        if (target == null) return set(TargetState.Idle)
        if (!isAuthorized()) return set(TargetState.Starting(target, null, NOT_AUTHORIZED))
        // A restart launches the runner anew, whatever the target asked for.
        val handle = jobFactory(target.udid, target.isPhysical || recovering)
        val job = scope.launch(start = CoroutineStart.LAZY) { run(target, handle) }
        connection = handle
        running = job
        set(TargetState.Starting(target, job, recovering = recovering))
        job.start()
    }

    private suspend fun run(target: WdaTarget, handle: ConnectionJob) {
        val error = try {
            if (!handle.await(fetchStatus) { onStatus(target, handle, it) }) return
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.w(TAG, "Runner of ${target.udid} did not start: ${e.message}")
            e.message ?: e.toString()
        }
        synchronized(lock) {
            if (connection !== handle) return
            running = null
            set(if (error == null) TargetState.Up(target, ++epoch, handle) else TargetState.Starting(target, null, error))
        }
    }

    private fun onStatus(target: WdaTarget, handle: ConnectionJob, result: ProbeResult?) {
        requestFactory(target.udid).hold(result?.rejection)
        synchronized(lock) {
            if (connection === handle && result?.rejection != null) set(TargetState.Waiting(target))
        }
    }

    private fun set(next: TargetState) {
        state.value = next
        endpoint.value = targetOf(next)?.udid
    }

    private fun targetOf(s: TargetState): WdaTarget? = when (s) {
        is TargetState.Starting -> s.target
        is TargetState.Up -> s.target
        is TargetState.Waiting -> s.target
        TargetState.Idle -> null
    }

    private companion object {
        const val TAG = "ProxyStore"
        const val NOT_AUTHORIZED = "The account is not authorized to use the on-device Driver, so it was not started."
    }
}
