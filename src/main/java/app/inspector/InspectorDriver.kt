package app.inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives the in-app inspector SDK: picks the app to dump, keeps one [DriverSession]
 * for it and mirrors the session's flows into [InspectorState].
 *
 * The target is the configured app id, or the auto-detected focused app (via
 * [FocusedWindowCache]) when none is configured (blank or `"*"`).
 *
 * A failed dump gets a soft reconnect on connection errors. For a configured
 * (not auto-detected) app, a dump error force-stops and relaunches the app once,
 * then dumps again. Failed dumps are recorded in [cooldown], which can make
 * [inspect] skip the target.
 */
internal class InspectorDriver(
    private val deviceSerial: String?,
    private val configuredAppId: String,
    private val state: InspectorState,
    private val scope: CoroutineScope,
    driverCallback: DriverCallback,
) {
    private val autoDetector = FocusedWindowCache(driverCallback)

    // (apiLevel, appId) of the last session created for a known app; removed
    // again on a target change or in [clearPendingForward].
    @Volatile private var pendingForward: Pair<String, String>? = null

    // Session whose flows are currently collected, with the collecting job.
    private var activeSession: Pair<DriverSession, Job?>? = null

    // Skips dumps for an app after failures; a successful dump resets it.
    private val cooldown = Cooldown()

    /**
     * Returns the hierarchy for the target app, or null while the target is
     * cooling down or when the dump and its recovery (see [recoverFromFailure])
     * both fail.
     */
    fun inspect(apiLevel: String): HierarchyRoot? {
        val target = resolveTarget()
        if (cooldown.isCoolingDown(target.appId)) return null
        // This runs before pendingForward is overwritten, because the check compares against the
        // previous session's pair.
        removeForwardFor(apiLevel, target.appId)

        val session =
            target.appId?.let {
                DriverSession.create(apiLevel, it, AppPaths.devToolDir)
            } ?: DriverSession.create(apiLevel, AppPaths.devToolDir)
        // This is set only for a known app id. A session created without one leaves nothing to
        // remove later.
        target.appId?.let { pendingForward = apiLevel to it }
        startCollecting(session)

        // Any non-null result resets the cooldown. A null from the dump or from recovery is
        // recorded against the target, so later calls may skip it.
        return runCatching { retryDump(session.dumpSource) }
            .getOrElse { t -> recoverFromFailure(session, target, t) }
            ?.also { cooldown.reset() } ?: run {
            cooldown.record(target.appId)
            null
        }
    }

    /**
     * Removes the forward of the last session, if [PairFilters] keeps it, and
     * forgets it.
     */
    fun clearPendingForward() {
        // pendingForward is cleared even when no pair is returned. A failed removal is ignored.
        PairFilters.keepPairIfNotFlagged(pendingForward, InAppSdkFlags.instance.enabled.value)
            ?.let { (apiLevel, appId) ->
                runCatching { DriverSession.removeForward(apiLevel, appId) }
            }
        pendingForward = null
    }

    /**
     * The configured app id unless it is blank or `"*"`; otherwise the
     * auto-detected focused app.
     */
    private fun resolveTarget(): DriverTarget {
        val configured =
            configuredAppId
                .takeIf { it.isNotBlank() && it != "*" }
        if (configured != null) return DriverTarget(configured, autoDetected = false)
        // With no focused window the app id is null and autoDetected is false. The session is then
        // created without an app id.
        return autoDetector.getFocusedWindow().let { DriverTarget(it, autoDetected = it != null) }
    }

    private fun removeForwardFor(apiLevel: String, appId: String?) {
        // Removes the previous forward when PairFilters returns it for this target.
        PairFilters.keepPairIfChanged(
            pendingForward,
            apiLevel,
            appId,
            InAppSdkFlags.instance.enabled.value,
        )?.let { (oldApiLevel, oldAppId) ->
            runCatching { DriverSession.removeForward(oldApiLevel, oldAppId) }
            // pendingForward is cleared only when a pair was returned, even if its removal threw.
            pendingForward = null
        }
    }

    /**
     * Dumps up to three times, 200 ms apart, while the hierarchy comes back
     * incomplete, then returns one last dump as it is.
     */
    private fun retryDump(source: DriverSession.DumpLoader): HierarchyRoot? {
        // At most four loads and 600 ms of sleeping. The fourth load is returned even when it is
        // incomplete.
        repeat(3) {
            val root = source.load()

            if (!root.isIncomplete()) return root
            Thread.sleep(200L)
        }
        return source.load()
    }

    /**
     * A soft reconnect first when the failure was a connection error; only when
     * that gives nothing, this isn't the auto-detected app and the failure is a
     * dump error, the app is force-restarted and dumped once more. Otherwise the
     * caller gets `null`.
     */
    private fun recoverFromFailure(
        session: DriverSession,
        target: DriverTarget,
        t: Throwable,
    ): HierarchyRoot? {
        if (!PairFilters.isNotFlagged(InAppSdkFlags.instance.enabled.value)) return null
        // The soft reconnect is tried only for connection errors. If it fails, that is logged and
        // gives null, so the restart path can still follow.
        val softRecovered = if (isConnectError(t)) softReconnect(session) else null

        if (softRecovered != null) return softRecovered

        // An unknown or auto-detected target is never restarted. A non-dump error is never
        // restarted either.
        if (target.appId == null || target.autoDetected || !isDumpError(t)) {
            AppLogger.i("Inspector", "In-app SDK didn't answer; UIAutomator instead: ${t.message}")

            return null
        }
        return restartAndRetry(session, target.appId, t)
    }

    private fun softReconnect(session: DriverSession): HierarchyRoot? {
        // A failed reconnect is ignored, and the dump is retried regardless.
        runCatching { session.reconnect() }
        val retried = runCatching { retryDump(session.dumpSource) }
        retried.exceptionOrNull()?.let { AppLogger.d("Inspector", "Soft reconnect failed: ${it.message}") }

        return retried.getOrNull()
    }

    private fun restartAndRetry(session: DriverSession, appId: String, t: Throwable): HierarchyRoot? {
        AppLogger.w(
            "Inspector",
            "Devtool driver dump failed (${t.message?.take(80)}); restarting $appId to re-read port map",
        )
        // Failures of the adb commands are ignored. The dump is retried after them anyway.
        runCatching { forceRestartApp(appId) }

        return runCatching { retryDump(session.dumpSource) }
            .onFailure { retry ->
                AppLogger.w(
                    "Inspector",
                    "In-app SDK still didn't answer after restarting $appId; UIAutomator instead: ${retry.message}",
                )
            }.getOrNull()
    }

    /**
     * Whether the message names a connection failure or an unanswered dump.
     */
    private fun isDumpError(t: Throwable): Boolean {
        // A missing message is treated as empty and matches no cause.
        val message = (t.message ?: "").lowercase()

        return IMPLEMENTATION_DUMP_CAUSES.any { it in message }
    }

    /**
     * Whether the failure happened while connecting; such a failure gets a soft
     * reconnect first.
     */
    private fun isConnectError(t: Throwable): Boolean {
        val message = (t.message ?: "").lowercase()
        return IMPLEMENTATION_CONNECT_CAUSES.any { it in message }
    }

    private fun forceRestartApp(applicationId: String) {
        val adb = AdbArgs.forSerial(deviceSerial)

        // The app is force-stopped before the monkey launch, so the LAUNCHER event starts a new
        // process.
        ProcessRunner.runBlocking(adb + listOf("shell", "am", "force-stop", applicationId))
        ProcessRunner.runBlocking(
            adb + listOf("shell", "monkey", "-p", applicationId, "-c", "android.intent.category.LAUNCHER", "1"),
        )

        // There is a fixed 1.5 s wait before the caller dumps again.
        Thread.sleep(1500L)
    }

    @Synchronized
    private fun startCollecting(session: DriverSession) {
        // A session already being collected keeps its collectors. Sessions are compared by
        // identity, not equality.
        if (activeSession?.first === session) return
        // Cancelling the parent job also cancels the five child collectors launched inside it.
        activeSession?.second?.cancel()

        // One collector per session flow, each mirrored into [state].
        activeSession = session to scope.launch {
            launch { session.mode.collect { state.mode.value = it } }

            launch { session.currentPackage.collect { state.currentPackage.value = it } }

            launch { session.label.collect { state.selectedLabel.value = it } }

            launch { session.overlay.collect { state.overlay.value = it } }

            launch { session.info.collect { state.details.value = it } }
        }
    }

    private companion object {
        // Lower-case message fragments of connection failures; dump failures
        // additionally include an unanswered request.
        val IMPLEMENTATION_CONNECT_CAUSES =
            listOf(
                "tcp/ws connect failed",
                "connection refused",
                "broken pipe",
                "did not accept websocket",
            )
        /**
         * Every connect cause is also a dump cause, so a connection error passes both checks. A
         * bare "did not respond" skips the soft reconnect but can still lead to a restart.
         */
        val IMPLEMENTATION_DUMP_CAUSES = IMPLEMENTATION_CONNECT_CAUSES + "did not respond"
    }

    /**
     * The app the next dump targets; [autoDetected] when it came from the
     * focused window rather than from the configured app id, in which case
     * recovery never restarts the app.
     */
    private data class DriverTarget(val appId: String?, val autoDetected: Boolean)
}
