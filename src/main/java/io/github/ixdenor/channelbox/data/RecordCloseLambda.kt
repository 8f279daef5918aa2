/*
 * Wraps a call to Recorder.Session.close with a null argument as a suspend block that takes a
 * CoroutineScope, so it can be handed to a coroutine builder. The when on label splits the work
 * into a start step and a resume step, so the call can suspend and later continue in the same
 * object. The file-level Suppress lets the code extend the internal SuspendLambda class and make
 * unchecked casts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class RecordCloseLambda(private val session: Recorder.Session, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * 0 means not yet started and 1 means waiting for close to resume this object; any other value
     * is rejected.
     */
    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED;
        when (label) {
            0 -> {
                // Rethrows a failure passed in at start before any work is done.
                result.getOrThrow();
                // Set before the call, so when close resumes this object the run enters branch 1
                // instead of calling close a second time.
                label = 1;
                // Calls the suspend function with this object as its continuation
                val close = session::close as (String?, Continuation<Any?>) -> Any?;
                if (close(null, this) === suspended) {
                    return suspended;
                }
            }
            1 -> {
                // On resume, rethrows the exception close ended with, if any; otherwise the run
                // falls through to return Unit.
                result.getOrThrow();
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit;
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Each start gets a fresh instance with label 0; the scope value is not used.
        return RecordCloseLambda(session, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Starts the block by running the first step at once with a success Unit result.
        return (create(scope, continuation) as RecordCloseLambda).invokeSuspend(Result.success(Unit));
    }
}
