/*
 * Calls Recorder.finishDash for a DASH recording as a suspend block over a CoroutineScope, with no
 * problem text. The recording is read through a shared Ref.ObjectRef when the block runs, not when
 * it is built, so later changes made through the same ref are seen. A label-driven pair of steps
 * lets finishDash suspend and resume this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class RecordDashFinishLambda(
        private val recorder: Recorder,
        private val rec: Ref.ObjectRef<RecordingEntity>,
        private val dash: DashRecorder,
        completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
        Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * 0 means not started and 1 means waiting for finishDash; any other value is rejected.
     */
    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED;
        when (label) {
            0 -> {
                result.getOrThrow();
                // Reads the shared holder at run time, so finishDash gets whichever
                // RecordingEntity was last stored there.
                val element = rec.element;
                label = 1;
                // Calls the suspend function with this object as its continuation
                val finish = recorder::finishDash as (RecordingEntity, DashRecorder, String?, Continuation<Any?>) -> Any?;
                // The null third argument is the problem text, which marks this as a finish
                // without a reported problem.
                if (finish(element, dash, null, this) === suspended) {
                    return suspended;
                }
            }
            1 -> {
                // Rethrows the exception finishDash ended with, if any; otherwise the run returns
                // Unit.
                result.getOrThrow();
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit;
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Shares the same holder and DashRecorder with the new instance rather than copying the
        // recording.
        return RecordDashFinishLambda(recorder, rec, dash, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Starts the block by running the first step at once with a success Unit result.
        return (create(scope, continuation) as RecordDashFinishLambda).invokeSuspend(Result.success(Unit));
    }
}
