package com.onesignal.internal

import com.onesignal.common.threading.StartupTimeline
import com.onesignal.debug.internal.logging.Logging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicReference

/**
 * The SDK's initialization gate: decides whether an operation may proceed.
 *
 * ## State machine
 *
 * [tryStart] moves the gate to IN_PROGRESS (unless the state is already
 * SDK-accessible), and [complete] resolves it to SUCCESS or FAILED.
 *
 * ## Concurrency model
 *
 * - Transitions are guarded by `lock`; [state] is @Volatile so happy-path
 *   readers can check it without the lock.
 * - [completion] is the signal waiters suspend on, and [failureTraceLogged]
 *   keeps the stored failure trace one-shot per init attempt.
 * - The log-once set and [earlyCalls] are synchronized on [lock].
 *
 * ## Initializer re-entrancy
 *
 * Only the transitions are synchronized. The initializer body passed to
 * [runInit] runs outside `lock`, so it can call back into the SDK. Those
 * re-entrant calls are admitted via [isOnInitThread] instead of waiting.
 */
class InitGate {

    // Guards transitions of [state] and [completion], the init-attempt token,
    // the log-once dedupe set, [earlyCalls], and the one-shot failure-trace guard.
    private val lock = Any()

    // @Volatile so the happy path can read the current state without [lock];
    // transitions still run under [lock].
    @Volatile
    var state: InitState = InitState.NOT_STARTED
        private set

    // Completed by [complete]; replaced with a fresh deferred for every attempt
    // admitted by [tryStart].
    @Volatile
    private var completion: CompletableDeferred<Unit> = CompletableDeferred()

    // Incremented by [tryStart] before setting [state] to IN_PROGRESS. The
    // fallback completion in [runInit] applies only when this value still matches
    // the one captured at entry, so a stale attempt cannot finish a newer one.
    private var attempt = 0

    /** True once the SDK has initialized successfully. Cheap, non-blocking. */
    val isSuccess: Boolean get() = state == InitState.SUCCESS

    /** True when called on the thread currently running the initializer body while init is in progress. */
    private val isOnInitThread: Boolean
        get() = state == InitState.IN_PROGRESS && initThread.get() === Thread.currentThread()

    // Set and cleared only by [runInit].
    private val initThread = AtomicReference<Thread?>(null)

    // Failure attached to not-ready ERROR logs after a failed init. Replaced
    // with a fresh exception whenever [tryStart] admits a new attempt.
    @Volatile
    var failure: Exception? = null
        private set

    // One-shot per init attempt: at most one ERROR log carries the stored
    // failure trace ([tryStart] resets it to false).
    @Volatile
    private var failureTraceLogged = false

    // Targets already logged as not ready during the current attempt; later
    // repeats are logged at DEBUG. Cleared by [tryStart].
    private val loggedTargets = HashSet<String>()

    // Targets called while the gate was still NOT_STARTED; flushed by [complete].
    private val earlyCalls = EarlyCalls()

    // ========================================================================
    // Synchronous readiness
    // ========================================================================

    /**
     * Returns whether [operation] may proceed. Blocks while init is in progress
     * on another thread, and logs the not-ready diagnostic when [log] is true.
     */
    fun isReady(
        operation: SdkOperation,
        member: String? = null,
        log: Boolean = true,
    ): Boolean {
        if (isSuccess) return true
        // The init thread must not block here: it would wait on a completion that only this same
        // thread can deliver.
        val observed = if (state == InitState.IN_PROGRESS && !isOnInitThread) {
            // Read path never throws on interrupt (callers expect a Boolean): restore the
            // flag and decline.
            try {
                StartupTimeline.mainWaitingForInit { runBlocking { await(operation) } }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                // Reporting IN_PROGRESS makes notReadyMessage pick the interrupted-while-waiting
                // wording for a caller that is not the init thread.
                InitState.IN_PROGRESS
            }
        } else {
            state
        }
        if (observed != InitState.SUCCESS && log) {
            logNotReady(target(operation, member), observed)
        }
        return observed == InitState.SUCCESS
    }

    // ========================================================================
    // Suspending readiness
    // ========================================================================

    /**
     * Suspends until init is no longer in progress and returns the resulting
     * [InitState]. Returns immediately when not in progress or when called from
     * the initializer thread.
     */
    suspend fun await(operation: SdkOperation? = null): InitState {
        // Loops because another attempt may have started by the time this waiter resumes. A new
        // attempt sets IN_PROGRESS again with a fresh deferred, so the snapshot is retaken.
        while (true) {
            // Snapshot under the transition lock so [state] and [completion]
            // match; if init is still in flight on another thread, suspend on
            // that snapshot's deferred.
            val (current, signal) = synchronized(lock) { state to completion }
            // NOT_STARTED and terminal states return at once; await never waits for an init that
            // has not begun.
            if (current != InitState.IN_PROGRESS || isOnInitThread) return current
            awaitAttempt(signal, operation) { state }
        }
    }

    /**
     * Suspending [await] plus the not-ready log when init did not succeed.
     */
    suspend fun awaitReady(
        operation: SdkOperation,
        member: String? = null,
        log: Boolean = true,
    ): Boolean {
        val observed = await(operation)
        if (observed == InitState.SUCCESS) return true
        if (log) logNotReady(target(operation, member), observed)
        return false
    }

    /** Human-readable not-ready message for [target] in the [observed] state. */
    fun notReadyMessage(target: String, observed: InitState = state): String = when (observed) {
        InitState.FAILED -> "'$target' ignored: initWithContext failed."
        InitState.IN_PROGRESS ->
            if (isOnInitThread) "'$target' ignored: called from inside initWithContext."
            else "'$target' ignored: the thread was interrupted while waiting for initWithContext."
        else -> "'$target' ignored: call initWithContext with a valid appId first."
    }

    /** Logs that the call is queued until init succeeds. */
    fun logQueued(operation: SdkOperation, member: String) {
        Logging.warn("'${target(operation, member)}' queued until initWithContext succeeds.")
    }

    /** Logs the not-ready diagnostic and returns the message. */
    internal fun logNotReady(target: String, observed: InitState = state): String {
        val message = notReadyMessage(target, observed)
        val firstTimeThisState: Boolean
        // Grab the failure under the same lock the one-shot latch uses.
        val traceCause: Exception?
        synchronized(lock) {
            // Calls made before init started are recorded for [complete].
            if (state == InitState.NOT_STARTED) {
                // Only calls made before any attempt has started are recorded.
                earlyCalls.record(target)
            }
            // add returns false for a repeat, which downgrades that log to DEBUG until [tryStart]
            // clears the set.
            firstTimeThisState = loggedTargets.add(target)
            // Attach the stored failure trace to at most one ERROR per init attempt.
            traceCause = if (
                firstTimeThisState &&
                state == InitState.FAILED &&
                !failureTraceLogged
            ) {
                failure
            } else {
                null
            }
            // Latches after one use; later FAILED logs in this attempt get no trace even for new
            // targets.
            if (traceCause != null) failureTraceLogged = true
        }
        when {
            // Already logged once during this attempt.
            !firstTimeThisState -> Logging.debug(message)
            // ERROR without a trace: a first log in a non-FAILED state, or after the trace has
            // already been used.
            traceCause == null -> Logging.error(message)
            else -> Logging.error(message, traceCause)
        }
        return message
    }

    // ========================================================================
    // Lifecycle
    // ========================================================================

    /**
     * Runs the initializer [block] with the current thread marked as the init
     * thread, so re-entrant SDK calls from it are not blocked. Only the
     * transitions ([tryStart] / [complete]) hold [lock].
     *
     * @param finishIfUnfinished When `true` (default), [complete] with FAILED if the
     *   attempt is still in progress once [block] returns or throws.
     * @return whatever [block] returned, or `false` after a [LinkageError].
     */
    fun runInit(finishIfUnfinished: Boolean = true, block: () -> Boolean): Boolean {
        val currentThread = Thread.currentThread()
        // Capture the attempt token to tag the fallback completion below.
        val attempt: Int
        // [attempt] is not volatile and is written only under [lock], so it is read under the same
        // lock.
        synchronized(lock) { attempt = this.attempt }
        // Set before the block runs so re-entrant calls see it. [isOnInitThread] also needs
        // IN_PROGRESS, so this marker alone admits nothing.
        initThread.set(currentThread)
        try {
            return block()
        } catch (e: LinkageError) {
            // An Error here would otherwise leave the gate IN_PROGRESS. Attach the
            // cause to the stored failure and return false.
            Logging.error("OneSignal: initWithContext hit a LinkageError; marking init FAILED", e)
            addFailureCause(e)
            // If [finishIfUnfinished] is true and this attempt is still in progress, the finally
            // block then completes it as FAILED.
            return false
        } finally {
            // Only fail the attempt this call started; a restarted attempt must not
            // be finished by a stale call. Compare-and-clear so an earlier call's
            // unwind cannot wipe a newer init-thread marker.
            if (finishIfUnfinished) {
                // State and token are read together under [lock] so a concurrent [tryStart] cannot
                // slip between the two checks.
                val stillInProgress = synchronized(lock) {
                    state == InitState.IN_PROGRESS && this.attempt == attempt
                }
                if (stillInProgress) complete(InitState.FAILED)
            }
            initThread.compareAndSet(currentThread, null)
        }
    }

    /**
     * Moves the gate to IN_PROGRESS and resets the per-attempt state for a new
     * init attempt. Returns false when the state is already SDK-accessible.
     */
    fun tryStart(): Boolean = synchronized(lock) {
        // Returns without resetting anything, so the current attempt's token, failure and log
        // dedupe stay intact.
        if (state.isSDKAccessible) return false
        // A new exception per attempt, so causes added to an earlier attempt's failure are not
        // carried into this one.
        failure = IllegalStateException("OneSignal initWithContext failed.")
        failureTraceLogged = false
        loggedTargets.clear()
        attempt += 1
        state = InitState.IN_PROGRESS
        // New deferred for the new attempt; waiters on a previous one stay resolved.
        completion = CompletableDeferred()
        StartupTimeline.initAttempt()
        true
    }

    /**
     * Adds [cause] as a suppressed exception to the current attempt's [failure].
     */
    fun addFailureCause(cause: Throwable) {
        // No-op while [failure] is null, which is only the case before the first [tryStart].
        failure?.addSuppressed(cause)
    }

    /**
     * Resolves the init attempt with a terminal [terminal] state and wakes every
     * caller suspended in [await].
     */
    fun complete(terminal: InitState) {
        // A non-terminal argument throws IllegalArgumentException before any state or timeline
        // change.
        require(terminal == InitState.SUCCESS || terminal == InitState.FAILED) {
            "complete requires a terminal state, got $terminal"
        }
        // Recorded before the state flips to the terminal value, so the timeline marks the end
        // ahead of any waiter that wakes on the completion below.
        StartupTimeline.initEnded(terminal.name.lowercase())
        synchronized(lock) {
            // The state is written before the deferred completes, so a resumed waiter reading
            // [state] in awaitAttempt sees the terminal value, not IN_PROGRESS.
            state = terminal
            completion.complete(Unit)
        }
        // Print the startup timeline once if it was claimed. Throw-guarded so a
        // timeline failure cannot interrupt completion.
        runCatching {
            if (StartupTimeline.claimReport()) Logging.info("OneSignal: ${StartupTimeline.summary()}")
        }
        earlyCalls.logAndClear()
    }
}

/** Waits for [signal] and logs how long init took to finish. */
internal suspend fun awaitAttempt(
    signal: CompletableDeferred<Unit>,
    operation: SdkOperation?,
    state: () -> InitState,
) {
    Logging.debug("Waiting for init to complete...")
    // Measures only the time spent suspended on [signal], in wall-clock milliseconds.
    val start = System.currentTimeMillis()
    signal.await()
    val elapsed = System.currentTimeMillis() - start
    // With no operation, the suffix is empty.
    val suffix = operation?.let { " before '$it'" } ?: ""
    Logging.debug("OneSignalImpV2 initialization finished$suffix (${state()}, took ${elapsed}ms)")
}

/**
 * With a member, the target is "operation.member"; otherwise it is the operation alone.
 */
internal fun target(operation: SdkOperation?, member: String?): String =
    if (member != null) "$operation.$member" else "$operation"
