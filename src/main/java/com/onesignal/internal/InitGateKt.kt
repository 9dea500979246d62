package com.onesignal.internal

import com.onesignal.debug.internal.logging.Logging
import kotlinx.coroutines.CompletableDeferred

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
