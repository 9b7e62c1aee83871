/*
 * Runs one backend event flow at a time in a coroutine and relays it as listener callbacks:
 * progress updates, each non-terminal event, then exactly one terminal event or failure. start
 * cancels any earlier run, then launches a lazy job whose body collects events up to the first
 * terminal one. A child ticker republishes the elapsed time every tickMs while the job runs. A
 * generation counter shared by start, cancel and the job body lets a superseded run end quietly
 * without touching job, runId or the listener.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.AgentEvent
import com.example.itemfinder.network.AgentStreamException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

/**
 * Turns one backend event flow into UI callbacks, and keeps the result.
 *
 * @param scope the scope runs are launched in.
 * @param clock the monotonic time, in milliseconds, the run's elapsed time is
 *   measured from. Injected so a test can move it without a wall clock.
 * @param tickMs how often the progress is brought up to date while no events
 *   arrive.
 */
class AgentRunDriver(
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val tickMs: Long = 1_000L,
) {
    /** Callbacks are invoked on the dispatcher [scope] runs on. */
    interface Listener {
        /** The progress for the run in flight, or null once it has ended. */
        fun onProgress(progress: AgentProgress?)

        /** Every non-terminal event, in order. */
        fun onEvent(event: AgentEvent) {}

        /**
         * Called once per run with the terminal event, after onProgress(null), and only when no
         * later start or cancel has superseded the run.
         */
        fun onTerminal(event: AgentEvent)

        /** The flow ended without a terminal event, or threw. */
        fun onFailure(error: Throwable)
    }

    // Set from a non-blank RunStarted id of the current run, and cleared when the run ends or is
    // cancelled.
    var runId: String? = null
        private set

    // True only while the current job is active; it becomes false as soon as the job body clears
    // job or cancel runs.
    val isRunning: Boolean get() = job?.isActive == true

    private var job: Job? = null

    /**
     * Monotonic, so a restarted run can never be mistaken for its predecessor.
     * Cancel-then-start needs an identity, not just a job reference.
     */
    private var generation = 0L

    /**
     * [events] is expected to end with a terminal event; otherwise the run ends
     * in [Listener.onFailure].
     */
    fun start(events: Flow<AgentEvent>, listener: Listener) {
        // Cancel the previous run first; bumping `generation` silences anything
        // it still delivers.
        cancel()
        // Captured by the job body. Any later start or cancel increments generation, so comparing
        // the two tells whether this run is still current.
        val runGeneration = ++generation
        val startedAt = clock()
        val current = scope.launch(start = CoroutineStart.LAZY) {
            var progress = AgentProgress()
            fun publish(next: AgentProgress) {
                progress = next
                // A stale run must not put its progress back on screen.
                if (runGeneration == generation) listener.onProgress(progress)
            }
            // Publishes the initial progress straight away, so the listener sees a run in flight
            // before any event arrives.
            publish(progress)

            // Keep the elapsed time moving while no events arrive.
            val ticker = launch {
                while (true) {
                    delay(tickMs)
                    // Elapsed time is measured from startedAt with the injected clock. Publishing
                    // only on a change avoids repeating identical progress.
                    val next = progress.elapsed(clock() - startedAt)
                    if (next != progress) publish(next)
                }
            }
            var failure: Throwable? = null
            var terminal: AgentEvent? = null
            try {
                // transformWhile passes the terminal event downstream and then stops, so no event
                // after it is ever collected.
                events.transformWhile { event ->
                    emit(event)
                    !event.isTerminal
                }.collect { event ->
                    if (event.isTerminal) {
                        terminal = event
                        return@collect
                    }
                    // Record the run id before the event is delivered, so
                    // onEvent() can already use it.
                    if (event is AgentEvent.RunStarted && runGeneration == generation) {
                        // A blank id is ignored, which leaves any earlier id in place.
                        event.runId.takeIf { it.isNotBlank() }?.let { runId = it }
                    }
                    val next = progress.on(event)
                    if (next != progress) publish(next)
                    if (runGeneration == generation) listener.onEvent(event)
                }
                if (terminal == null) {
                    // The flow ended without a result.
                    failure = AgentStreamException("事件流结束了，但没有拿到本轮结果")
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job is never reported through onFailure.
                throw e
            } catch (e: Exception) {
                // Any other exception, whether from the flow or from a listener callback inside
                // collect, becomes the failure reported below.
                failure = e
            } finally {
                ticker.cancel()
            }

            // Cancelled, or superseded while this invocation was running: say
            // nothing. `job` must not be touched either, because it now belongs
            // to the run that replaced this one.
            if (runGeneration != generation) return@launch
            // Clearing job first makes isRunning false before the listener hears the result.
            job = null
            runId = null
            listener.onProgress(null)
            val finished = terminal
            if (finished != null) listener.onTerminal(finished)
            else listener.onFailure(failure!!)
        }
        job = current
        // Started only once assigned: a dispatcher that ran the launch body
        // synchronously would otherwise run before `job` is set.
        current.start()
    }

    /** True when there was a run to cancel. */
    fun cancel(): Boolean {
        // Read before generation is bumped and the job cancelled, so it reports whether a run was
        // active at the moment of the call.
        val was = isRunning
        // Bumped unconditionally: this makes "cancel" and "cancel after the run
        // already finished" the same operation, and makes the clear in the
        // launch body safe to run late.
        generation++
        job?.cancel()
        // Cleared at once instead of waiting for the cancelled body, which returns early because
        // its generation no longer matches.
        job = null
        runId = null
        return was
    }
}
