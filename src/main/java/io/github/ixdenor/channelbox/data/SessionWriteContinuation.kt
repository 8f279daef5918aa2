/*
 * Serves as the continuation object for Recorder.Session.write: it keeps a saved length, one saved
 * value and the step number across a suspension, and resuming it calls write again with this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SessionWriteContinuation(private val session: Recorder.Session, completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    var savedLength: Int = 0;
    var saved0: Any? = null;
    var label: Int = 0;
    /**
     * Holds the resume value or failure for write to read after re-entry.
     */
    var result: Result<Any?> = Result.success(null);

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result;
        // Sets the sign bit and keeps the step bits, so step 1 becomes Int.MIN_VALUE + 1.
        label = label or Int.MIN_VALUE;
        // Resumes write() with this object as its continuation
        val write = session::write as (Any?, Int, Continuation<Any?>) -> Any?;
        // Placeholder arguments null and 0 are passed; the state travels in this object.
        return write(null, 0, this);
    }
}
