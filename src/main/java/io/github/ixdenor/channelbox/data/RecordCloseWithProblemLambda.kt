/*
 * Wraps a call to Recorder.Session.close as a suspend block over a CoroutineScope, passing a text
 * taken from the exception given at construction. It uses the same two-step label machine as the
 * plain close block, so the close can suspend and resume in the same object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class RecordCloseWithProblemLambda(private val session: Recorder.Session, private val e: Exception, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * 0 means not yet started, 1 means waiting on close, and any other value is rejected.
     */
    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED;
        when (label) {
            0 -> {
                result.getOrThrow();
                val message = e.message;
                // Falls back to the exception's simple class name when it has no message, so a
                // message-less IOException gives "IOException" and close always receives non-null
                // text.
                val text = message ?: e.javaClass.simpleName;
                // Set before the call so that a resume runs branch 1 and does not close again.
                label = 1;
                // Calls the suspend function with this object as its continuation
                val close = session::close as (String?, Continuation<Any?>) -> Any?;
                if (close(text, this) === suspended) {
                    return suspended;
                }
            }
            1 -> {
                // Rethrows the exception close finished with, if any; otherwise the run returns
                // Unit.
                result.getOrThrow();
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit;
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies session and exception into a fresh instance, so each start begins at label 0.
        return RecordCloseWithProblemLambda(session, e, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Runs the first step at once with a success Unit result.
        return (create(scope, continuation) as RecordCloseWithProblemLambda).invokeSuspend(Result.success(Unit));
    }
}
