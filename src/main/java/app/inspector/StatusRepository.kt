package app.inspector

import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

object DriverRepository {
    private val scope: CoroutineScope = supervisedScope(Dispatchers.IO)
    private val jobFactory: (String, Boolean) -> ConnectionJob = { endpoint, recovering ->
        createJob(endpoint, recovering)
    }
    private val store = ProxyStore(
        jobFactory,
        scope,
        cancelProbes = ::cancelProbes,
        isAuthorized = ::isAuthorized,
        fetchStatus = ::fetchStatus,
        requestFactory = ProbeClient::createRequest
    )
    private val requests = WdaInspectorRequests(store, ProbeClient::createRequest)
    val startingFlow = mapStatus { isStartingState(it) }
    val pendingFlow = mapStatus { isPendingState(it) }
    val endpointFlow: StateFlow<String?> = store.endpointFlow()
    /**
     * Reads null until the first state arrives, and whenever the state is not Starting.
     */
    val startErrorFlow: StateFlow<String?> = StartErrorFlow(store.stateFlow())
        .stateIn(scope, SharingStarted.Eagerly, null)
    /**
     * This checks for Up, while isStarting checks for a Starting state with a job that is not
     * recovering.
     */
    val isConnected get() = store.stateFlow().value is TargetState.Up
    val isStarting get() = isStartingState(store.stateFlow().value)
    val isPending get() = isPendingState(store.stateFlow().value)
    val isWaiting get() = store.stateFlow().value is TargetState.Waiting
    val statusFlow get() = requests.statusFlow
    val consecutiveFailures get() = requests.consecutiveFailures
    val isBusy get() = requests.isRunnerBusy()

    fun connect(endpoint: String, isPhysical: Boolean) {
        // The requests are reset before the new target is dispatched, so the failure count and
        // status start fresh for this endpoint.
        requests.reset()
        store.dispatch(Target(endpoint, isPhysical))
    }

    fun dispatch(event: Any) {
        store.dispatch(event)
    }

    fun post(event: Any) {
        store.post(event)
    }

    fun clear() {
        store.clear()
    }

    fun close() {
        store.close()
    }

    suspend fun awaitIdle() {
        store.awaitIdle()
    }

    fun fetchViewHierarchy(excludedAppIds: List<String>): String? {
        return requests.fetchViewHierarchy(excludedAppIds)
    }

    fun takeScreenshot() = requests.takeScreenshot()

    // Emits the error of a starting target, or null for any other state.
    private class StartErrorFlow(
        private val flow: Flow<TargetState>,
    ) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            flow.collect(object : FlowCollector<TargetState> {
                override suspend fun emit(value: TargetState) {
                    collector.emit((value as? TargetState.Starting)?.error)
                }
            })
        }
    }

    /**
     * With Eagerly, collection starts at once and the flow reads false until the first state
     * arrives. Equal consecutive values are not re-emitted.
     */
    private fun mapStatus(mapper: (TargetState) -> Boolean): StateFlow<Boolean> {
        return MappedBooleanFlow(store.stateFlow(), mapper)
            .stateIn(scope, SharingStarted.Eagerly, false)
    }

    private class MappedBooleanFlow(
        private val flow: Flow<TargetState>,
        private val mapper: (TargetState) -> Boolean,
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            flow.collect(object : FlowCollector<TargetState> {
                override suspend fun emit(value: TargetState) {
                    collector.emit(mapper(value))
                }
            })
        }
    }

    /**
     * This and isPendingState differ only in the recovering flag, so startingFlow and pendingFlow
     * are never both true.
     */
    private fun isStartingState(state: TargetState): Boolean {
        return state is TargetState.Starting && state.job != null && !state.recovering
    }

    private fun isPendingState(state: TargetState): Boolean {
        return state is TargetState.Starting && state.job != null && state.recovering
    }

    // Only a 2xx response with a body yields a result.
    private fun parseResponse(response: Pair<Int, String?>): ProbeResult? {
        val (code, body) = response
        // A body is kept only with a 2xx code: (204, "{}") is parsed, while (500, "err") and (200,
        // null) both give null.
        val payload = body?.takeIf { code in 200..299 } ?: return null
        return ProbeResult.fromBody(payload)
    }

    private fun createJob(
        endpoint: String,
        isPhysical: Boolean,
    ): ConnectionJob {
        // isPhysical true builds an ActiveConnectionJob and false builds an IdleConnectionJob, both
        // on the default probe context.
        return when (isPhysical) {
            true -> ActiveConnectionJob(endpoint, ProbeContext.Default)
            false -> IdleConnectionJob(endpoint, ProbeContext.Default)
        }
    }

    private fun isAuthorized(): Boolean {
        return ProxyAuthSource.status().value.isAuthorized()
    }

    // Cancels every registered probe and task; a failure of one does not stop the others.
    private fun cancelProbes() {
        ProbeRegistry.current().probes().forEach { probe ->
            runCatching { probe.cancel(ProbeContext.Default) }
        }
        ProbeSet.current().tasks().forEach { task ->
            runCatching { task.cancel(ProbeContext.Default) }
        }
    }

    private fun fetchStatus(endpoint: String): ProbeResult? {
        return parseResponse(HttpRequestFactory.fetch(
            path = "$endpoint/status",
            connectMs = 1000,
            readMs = 1000
        ))
    }
}
