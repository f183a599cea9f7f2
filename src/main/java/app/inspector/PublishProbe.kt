package app.inspector

import kotlinx.coroutines.flow.MutableStateFlow

private suspend fun publishProbe(
    udid: String?,
    resolveBundleId: (String) -> ProbeResult,
    mine: ConnectionJob,
    owner: Any,
    isCurrent: (ConnectionJob) -> Boolean,
    rejectionFlow: MutableStateFlow<String?>,
) {
    // A null udid or a throwing resolver both yield null, so the published value is cleared.
    val rejection = udid?.let { try { resolveBundleId(it) } catch (e: Throwable) { null } }?.rejection
    // Resolved outside the lock; published only while [mine] is still the current connection.
    synchronized(owner) { if (isCurrent(mine)) rejectionFlow.value = rejection }
}
