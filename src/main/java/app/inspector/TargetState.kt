package app.inspector

import kotlinx.coroutines.Job

/** Connection lifecycle for a [WdaTarget]. */
sealed interface TargetState {
    /** No target. */
    data object Idle : TargetState

    /** Connection to [target] is being started by [job]; [error] holds the last failure message, if any. */
    data class Starting(val target: WdaTarget, val job: Job?, val error: String? = null, val recovering: Boolean = false) : TargetState

    /** Connected to [target] through [handle]; [epoch] tells successive connections apart. */
    data class Up(val target: WdaTarget, val epoch: Long, val handle: ConnectionJob) : TargetState

    /** Waiting before connecting to [target]. */
    data class Waiting(val target: WdaTarget) : TargetState
}
