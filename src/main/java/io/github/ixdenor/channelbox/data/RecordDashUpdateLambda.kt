/*
 * Acts as a progress callback taking a size and a path. It stores them in the shared recording
 * held in a Ref.ObjectRef and saves that recording through recorder.dao.update. Writes are
 * rate-limited through a shared Ref.LongRef timestamp, so every instance built on the same refs
 * shares one throttle. The typed invoke stores the arguments and runs one step, and the generic
 * invoke unboxes raw arguments into it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

internal class RecordDashUpdateLambda(private val rec: Ref.ObjectRef<RecordingEntity>, private val lastUpdate: Ref.LongRef, private val recorder: Recorder, completion: Continuation<Any?>?) : SuspendLambda(3, completion), Function3<Any?, Any?, Any?, Any?> {

    /**
     * These fields hold the size and path between invoke and the first step.
     */
    var savedSize: Long = 0L;
    var savedPath: String? = null;
    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED;
        when (label) {
            0 -> {
                result.getOrThrow();
                val sz = savedSize;
                val last = savedPath;
                val now = System.currentTimeMillis();
                // Persists progress on the first call and then at most every 10 seconds
                if (rec.element.filePath == null || now - lastUpdate.element > 10000L) {
                    // The timestamp is updated before the write, so a slow update does not let a
                    // second write through in the meantime.
                    lastUpdate.element = now;
                    // Replaces the shared recording with a copy carrying the new path and size, so
                    // other holders of the ref see the latest progress.
                    rec.element = rec.element.copy(filePath = last, sizeBytes = sz);
                    val element = rec.element;
                    label = 1;
                    // Calls the suspend function with this object as its continuation
                    val update = recorder.dao::update as (RecordingEntity, Continuation<Any?>) -> Any?;
                    if (update(element, this) === suspended) {
                        return suspended;
                    }
                }
            }
            1 -> {
                // Rethrows the exception update ended with, if any; skipped calls also reach the
                // Unit return.
                result.getOrThrow();
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit;
    }

    fun invoke(sz: Long, last: String?, continuation: Continuation<Unit>): Any? {
        val bridge = RecordDashUpdateLambda(rec, lastUpdate, recorder, continuation as Continuation<Any?>);
        bridge.savedSize = sz;
        bridge.savedPath = last;
        return bridge.invokeSuspend(Result.success(Unit));
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Accepts any Number for the size and converts it to Long; a value of another type fails
        // the cast.
        return invoke((p1 as Number).toLong(), p2 as String?, p3 as Continuation<Unit>);
    }
}
