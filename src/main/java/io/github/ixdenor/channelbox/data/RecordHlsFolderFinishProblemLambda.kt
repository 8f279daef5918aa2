/*
 * Calls Recorder.finishFolder for an HLS folder recording as a suspend block over a
 * CoroutineScope, passing a problem text. The recording and the text come from shared
 * Ref.ObjectRef holders read at run time, along with index.m3u8 in the folder and the recorder's
 * bytesWritten at that moment. A callback that rewrites the playlists with true is handed over. A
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

internal class RecordHlsFolderFinishProblemLambda(
        private val recorder: Recorder,
        private val rec: Ref.ObjectRef<RecordingEntity>,
        private val folder: File,
        private val hls: HlsFolderRecorder,
        private val problem: Ref.ObjectRef<String>,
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
                // Byte count is taken once at this step; later writes are not included.
                val bytesWritten = hls.bytesWritten;
                // Reading the text here means a message stored through the shared ref after
                // construction is still the one reported.
                val text = problem.element;
                label = 1;
                // Calls the suspend function with this object as its continuation
                val finish = recorder::finishFolder as (RecordingEntity, File, Long, String?, () -> Unit, Continuation<Any?>) -> Any?;
                // Callback is passed, not run, so the playlist rewrite happens only if
                // finishFolder invokes it.
                if (finish(element, f, bytesWritten, text, { hls.writePlaylists(true) }, this) === suspended) {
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
        // The new instance shares all holders, so the recording and text seen are the same for
        // both.
        return RecordHlsFolderFinishProblemLambda(recorder, rec, folder, hls, problem, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Runs the first step at once with a success Unit result.
        return (create(scope, continuation) as RecordHlsFolderFinishProblemLambda).invokeSuspend(Result.success(Unit));
    }
}
