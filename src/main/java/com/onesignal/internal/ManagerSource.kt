package com.onesignal.internal

/**
 * Where a deferred proxy gets its real manager: [manager] is the one init created, or null,
 * and [gate] decides (and logs) whether [operation] may reach it.
 */
internal class ManagerSource<T : Any>(
    private val gate: InitGate,
    private val operation: SdkOperation,
    private val manager: () -> T?,
) {
    /** The manager if init has created it, without waiting or logging. */
    fun peek(): T? = manager()

    /** The manager when the gate is ready for [member]; null after the gate logged why not. */
    fun get(member: String): T? = if (gate.isReady(operation, member)) manager() else null

    /** Like [get], but suspends while init is in progress. */
    suspend fun await(member: String): T? = if (gate.awaitReady(operation, member)) manager() else null

    fun logQueued(member: String) = gate.logQueued(operation, member)
}
