/*
 * Adapts Recorder.fetchBytes into a suspend function of two Strings that returns a ByteArray or
 * null, with the StreamSpec fixed at construction. invoke stores both strings in fields and runs
 * the first step. That step passes them with the spec to fetchBytes, and its result, either
 * immediate or delivered later through resume, becomes this function's result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class RecordDashFetchLambda(private val recorder: Recorder, private val spec: StreamSpec, completion: Continuation<Any?>?) : SuspendLambda(3, completion), Function3<String, String, Continuation<ByteArray?>, Any?> {

    /**
     * These fields hold the two string arguments between invoke and the first step.
     */
    var saved0: Any? = null;
    var saved1: Any? = null;
    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED;
        when (label) {
            0 -> {
                result.getOrThrow();
                val first = saved0 as String?;
                val second = saved1 as String?;
                // Drops the reference to the first string once it has been read into a local.
                saved0 = null;
                label = 1;
                // Calls the suspend function with this object as its continuation
                val fetch = recorder::fetchBytes as (StreamSpec, String?, String?, Continuation<Any?>) -> Any?;
                val fetched = fetch(spec, first, second, this);
                if (fetched === suspended) {
                    return suspended;
                }
                // When fetchBytes finishes without suspending, its value is returned as the
                // result.
                return fetched;
            }
            1 -> {
                // On resume the fetched bytes arrive here, or the failure is rethrown.
                return result.getOrThrow();
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(first: String, second: String, continuation: Continuation<ByteArray?>): Any? {
        // Each call builds its own instance, because the arguments and step live in fields and
        // cannot be shared between concurrent calls.
        val bridge = RecordDashFetchLambda(recorder, spec, continuation as Continuation<Any?>);
        bridge.saved0 = first;
        bridge.saved1 = second;
        return bridge.invokeSuspend(Result.success(Unit));
    }
}
