/*
 * Serves as the continuation object for Recorder.Session.close: its fields keep values and the
 * step number across a suspension, and resuming it re-enters close with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SessionCloseContinuation(private val session: Recorder.Session, completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    /**
     * Slots for values close keeps across a suspension.
     */
    var saved0: Any? = null;
    var saved1: Any? = null;
    var saved2: Any? = null;
    var label: Int = 0;
    /**
     * Holds the value or failure delivered by the last resume, for close to read after re-entry.
     */
    var result: Result<Any?> = Result.success(null);

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result;
        // Sets the sign bit and keeps the low bits, so step 1 becomes Int.MIN_VALUE + 1.
        label = label or Int.MIN_VALUE;
        // Resumes close() with this object as its continuation
        val close = session::close as (String?, Continuation<Any?>) -> Any?;
        return close(null, this);
    }
}
