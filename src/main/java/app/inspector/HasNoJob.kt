/*
 * Reports true for every state except a Starting state that holds a non-null job.
 */
package app.inspector

private suspend fun hasNoJob(cur: TargetState): Boolean = cur !is TargetState.Starting || cur.job == null
