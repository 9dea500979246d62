package com.onesignal.internal

import com.onesignal.debug.internal.logging.Logging

/**
 * Base for the deferred manager proxies, which let callers reach a manager before its real
 * implementation is available. Calls are forwarded once the manager has loaded; calls made
 * before that are queued (capped at [MAX_PENDING]) and replayed when [replay] is called.
 *
 * @param source where the real manager comes from; see [ManagerSource].
 */
internal open class DeferredManager<T : Any>(protected val source: ManagerSource<T>) {
    /**
     * All mutable state below is read and written only while holding this list's monitor, so it
     * doubles as the lock.
     */
    private val pending = mutableListOf<Pending<T>>()

    // Set once a replay finishes, so later calls forward straight to the real manager
    // instead of being queued.
    private var replayed = false

    // True while a replay is in progress. Calls from other threads keep queueing during it
    // (and are replayed too), and go direct once the replay is done.
    private var replaying = false

    // The real manager the queue is replayed to, set when a replay begins; forwards go to it.
    private var replayedTo: T? = null

    // The thread running the replay, or null when none is running.
    private var replayThread: Thread? = null

    // The real manager once it has loaded, or null if it is still pending a retrieve.
    protected fun resolved(): T? = source.peek() ?: synchronized(pending) { replayedTo }

    // Forwards [call] to the real manager, or queues it under [member] until it loads.
    protected fun registerOrQueue(
        member: String,
        target: Any,
        call: (T) -> Unit,
    ) = forwardOrQueue(member, call) {
        // Once 100 calls are queued, the 101st registration is not queued but forwarded through
        // source.get.
        if (pending.size < MAX_PENDING) {
            pending.add(Pending(member, target, call))
            QueueAction.QUEUED
        } else {
            QueueAction.FORWARD
        }
    }

    // Forwards an unregister to the real manager. While calls are being queued, the latest pending
    // [addMember] registration for the same target is cancelled in place (removed) instead; with
    // none pending, the unregister is dropped unless a replay is running, in which case it is
    // queued as well.
    protected fun unregisterOrCancel(
        member: String,
        addMember: String,
        target: Any,
        call: (T) -> Unit,
    ) = forwardOrQueue(member, call) {
        // Matches by identity, not equals. If the same observer was queued twice and removed once,
        // one add stays queued.
        val registration = pending.indexOfLast { it.member == addMember && it.target === target }
        when {
            registration >= 0 -> {
                pending.removeAt(registration)
                QueueAction.NONE
            }
            !replaying -> QueueAction.NONE
            // During a replay the matching add may already be in the batch being delivered.
            // Queueing the remove puts it in a later batch, so it runs after that add.
            pending.size < MAX_PENDING -> {
                pending.add(Pending(member, target, call))
                QueueAction.QUEUED
            }
            else -> QueueAction.FORWARD
        }
    }

    // Forwards [call] to the real manager, or records it as a property setter keyed by [member] so
    // only the latest value is replayed. [onQueued] runs only when the call is queued, not when
    // forwarded.
    protected fun setOrQueue(
        member: String,
        onQueued: () -> Unit,
        call: (T) -> Unit,
    ) = forwardOrQueue(member, call) {
        // Only the latest value survives. Setting A then B replays just B, and B moves to the end,
        // after anything queued between the two sets.
        pending.removeAll { it.member == member }
        pending.add(Pending(member, null, call))
        onQueued()
        QueueAction.QUEUED
    }

    // What a forwarder should do with a call, decided under the same lock as the replay-done flag.
    private enum class QueueAction { QUEUED, FORWARD, NONE }

    // Runs [enqueue] when a call should be queued, else delegates to the real manager. Forwarding
    // is decided and the real manager captured in one critical section against the replay
    // completion, so a queue/forward can't interleave with it; log and dispatch run outside so
    // neither blocks the replay. Only the replaying thread forwards during a replay (others queue);
    // otherwise calls forward once [replayed] is set, else [enqueue] decides.
    private fun forwardOrQueue(
        member: String,
        call: (T) -> Unit,
        enqueue: () -> QueueAction,
    ) {
        val (action, forwardTo) =
            synchronized(pending) {
                // Comparing threads lets the replay's own handlers forward re-entrantly while
                // every other thread keeps queueing.
                val onReplayThread = replaying && Thread.currentThread() == replayThread
                if (onReplayThread || (replayed && !replaying)) {
                    // replayedTo is never cleared after a replay, so later forwards reach the
                    // manager the queue was replayed to.
                    QueueAction.FORWARD to (replayedTo ?: source.peek())
                } else {
                    enqueue() to null
                }
            }
        when (action) {
            QueueAction.QUEUED -> source.logQueued(member)
            // Runs outside the lock, so a slow get or call cannot block the replay or other
            // forwarders.
            QueueAction.FORWARD -> (forwardTo ?: source.get(member))?.let(call)
            QueueAction.NONE -> Unit
        }
    }

    /** Replays every queued call against [real], batch by batch, until the queue has drained. */
    open fun replay(real: T) {
        // A concurrent or later replay returns here and ignores its own [real].
        if (!beginReplay(real)) return
        try {
            while (true) {
                // Each batch is delivered without the lock. Calls queued meanwhile by other
                // threads land in pending and are picked up by the next pass.
                val batch = takeBatch()
                if (batch.isEmpty()) return
                for (call in batch) deliver(call, real)
            }
        } finally {
            // Done, or an unexpected escape while still claimed; release a dropped replay
            // so later calls forward directly rather than queueing forever.
            abandonReplay()
        }
    }

    // Claims the queue for a single replay. A second replay finds [replayed] or [replaying] set
    // and skips, so the same queue can't be replayed twice.
    private fun beginReplay(real: T): Boolean =
        synchronized(pending) {
            if (replayed || replaying) return false
            replaying = true
            replayThread = Thread.currentThread()
            replayedTo = real
            true
        }

    // Takes the next queued batch; an empty batch means the queue has drained, so it ends the
    // replay and flips [replayed] under the same lock forwarders check.
    private fun takeBatch(): List<Pending<T>> =
        synchronized(pending) {
            if (pending.isNotEmpty()) {
                // Copying and clearing lets the batch be delivered without holding the lock.
                pending.toList().also { pending.clear() }
            } else {
                replaying = false
                replayThread = null
                // Setting this under the same lock as the emptiness check means no call can be
                // queued after the last batch is taken and then never replayed.
                replayed = true
                emptyList()
            }
        }

    private fun deliver(
        call: Pending<T>,
        real: T,
    ) {
        try {
            // Only Exception is caught. An Error escapes, and the finally in replay ends the
            // replay.
            call.call(real)
        } catch (e: Exception) {
            // A throwing queued call must not abort the replay, which would strand the rest of
            // the queue; skip it and carry on, logging the exception as the cause.
            Logging.error("Replaying '${call.member}' threw; that queued call is lost", e)
        }
    }

    // Ends an in-progress replay (it stopped without finishing, e.g. on an Error) so later
    // plain forwarders forward rather than queue forever. No-op if the replay already finished.
    private fun abandonReplay() {
        synchronized(pending) {
            // After a normal drain, takeBatch has already cleared replaying, so this changes
            // nothing.
            if (replaying) {
                replaying = false
                replayThread = null
                replayed = true
            }
        }
    }

    /** A single queued call, keyed by [member]; [target] pairs a registration with its unregister. */
    private class Pending<T : Any>(
        val member: String,
        val target: Any?,
        val call: (T) -> Unit,
    )

    companion object {
        /** Caps the queue; once it is full, calls are forwarded directly instead. */
        const val MAX_PENDING = 100
    }
}
