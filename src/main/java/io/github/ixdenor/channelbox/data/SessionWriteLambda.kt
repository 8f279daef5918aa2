/*
 * Writes the first length bytes of an array to an OutputStream as a suspend block over a
 * CoroutineScope, so the blocking write can run on whatever dispatcher the block is launched with.
 * The single step never suspends, so label 0 is the only valid state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import java.io.OutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class SessionWriteLambda(private val out: OutputStream, private val bytes: ByteArray, private val length: Int, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // A nonzero label cannot occur with one step, so it is treated as misuse.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        result.getOrThrow();
        // OutputStream.write throws IndexOutOfBoundsException if length is negative or larger than
        // the array; an IOException from the stream propagates to the caller.
        out.write(bytes, 0, length);
        return Unit;
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies the stream, array and length into a fresh instance.
        return SessionWriteLambda(out, bytes, length, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Runs the write at once with a success Unit result.
        return (create(scope, continuation) as SessionWriteLambda).invokeSuspend(Result.success(Unit));
    }
}
