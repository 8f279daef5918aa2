/*
 * Calls Recorder.finishFolder for an HLS folder recording as a suspend block over a
 * CoroutineScope, with no problem text. At run time it reads the recording from a shared
 * Ref.ObjectRef, points at index.m3u8 inside the folder and takes the recorder's current
 * bytesWritten. It also passes a callback that rewrites the playlists with the argument true. A
 * label-driven pair of steps lets finishFolder suspend and resume this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.ixdenor.channelbox.data

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class RecordHlsFolderFinishLambda(
        private val recorder: Recorder,
        private val rec: Ref.ObjectRef<RecordingEntity>,
        private val folder: File,
        private val hls: HlsFolderRecorder,
        completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
        Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * 0 means not started and 1 means waiting for finishFolder; any other value is rejected.
     */
    var label: Int = 0;

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED;
        when (label) {
            0 -> {
                result.getOrThrow();
                val element = rec.element;
                val f = File(folder, "index.m3u8");
                // Byte count is sampled once here, so bytes written after this point are not
                // reflected in the value passed.
                val bytesWritten = hls.bytesWritten;
                label = 1;
                // Calls the suspend function with this object as its continuation
                val finish = recorder::finishFolder as (RecordingEntity, File, Long, String?, () -> Unit, Continuation<Any?>) -> Any?;
                // The callback is handed over rather than run here, so the playlist rewrite
                // happens only if finishFolder calls it; null is the problem text.
                if (finish(element, f, bytesWritten, null, { hls.writePlaylists(true) }, this) === suspended) {
                    return suspended;
                }
            }
            1 -> {
                // Rethrows the exception finishFolder ended with, if any; otherwise the run
                // returns Unit.
                result.getOrThrow();
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit;
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Shares the same holder, folder and HLS recorder with the new instance.
        return RecordHlsFolderFinishLambda(recorder, rec, folder, hls, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Runs the first step at once with a success Unit result.
        return (create(scope, continuation) as RecordHlsFolderFinishLambda).invokeSuspend(Result.success(Unit));
    }
}
