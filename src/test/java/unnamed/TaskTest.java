/*
 * Exercises the Task continuation library and the Poller's main-looper messages. Tests build
 * chains with continueWith, onSuccess, onSuccessTask and continueWhile, some of them on a
 * single-thread executor shut down after each test, then block on the last task through the await
 * helper. Completion is driven by TaskCompletionSource objects or by factories such as forResult,
 * forError and cancelledTask, showing how results, errors and cancellation travel down a chain and
 * how whenAll combines several tasks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @After
    public void shutDown() {
        executor.shutdownNow();
    }

    /**
     * Waits on the task's own lock, rechecking complete every 100 ms for at most 5 s, so a task
     * that never finishes fails the isCompleted assertion instead of hanging the test.
     */
    private static Object await(Task task) throws InterruptedException {
        synchronized (task.lock) {
            long end = System.currentTimeMillis() + 5000;
            while (!task.complete && System.currentTimeMillis() < end) task.lock.wait(100);
        }
        assertTrue(task.isCompleted());
        return task.getResult();
    }

    @Test
    public void resultFlowsThroughContinuationsOnAnExecutor() throws Exception {
        TaskCompletionSource source = Task.create();
        // The 41 becomes 42 in continueWith, and onSuccessTask unwraps the inner task, so the
        // chain's result is that task's string.
        Task chained = source.getTask()
            .continueWith(t -> (Integer) t.getResult() + 1, executor)
            .onSuccessTask(t -> Task.call(() -> "got " + t.getResult(), executor), executor);
        source.setResult(41);
        assertEquals("got 42", await(chained));
        assertEquals("done", await(Task.call(() -> "done", executor)));
    }

    @Test
    public void errorSkipsOnSuccessAndReachesContinueWith() throws Exception {
        IllegalStateException failure = new IllegalStateException("boom");
        AtomicInteger successRuns = new AtomicInteger();
        // The thrown error skips onSuccess and reaches continueWith, which returns it as its own
        // result.
        Task task = Task.call(() -> { throw failure; }, executor)
            .onSuccess(t -> successRuns.incrementAndGet(), executor)
            .continueWith(t -> t.getError(), executor);
        assertSame(failure, await(task));
        assertEquals(0, successRuns.get());
        // With no executor given, the continuation on an already finished task has run by the time
        // continueWith returns, so its error can be read at once.
        Task thrown = Task.forResult(1).continueWith(t -> { throw failure; });
        assertSame(failure, thrown.getError());
    }

    @Test
    public void cancelledSourceCancelsItsContinuations() throws Exception {
        TaskCompletionSource source = Task.create();
        Task next = source.getTask().onSuccess(t -> "never").onSuccessTask(t -> Task.forResult("never"));
        // Cancelling passes through both onSuccess continuations; afterwards trySetResult returns
        // false and setResult throws IllegalStateException.
        assertTrue(source.trySetCancelled());
        assertFalse(source.trySetResult(1));
        assertTrue(next.isCancelled());
        try {
            source.setResult(1);
            throw new AssertionError("a completed task took a result");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void whenAllCompletesAfterTheLastAndCollectsErrors() throws Exception {
        TaskCompletionSource a = Task.create(), b = Task.create(), c = Task.create();
        Task all = Task.whenAll(Arrays.asList(a.getTask(), b.getTask(), c.getTask()));
        a.setResult(1);
        Exception first = new Exception("first");
        b.setError(first);
        // whenAll stays pending while c is unfinished, even though b has already failed.
        assertFalse(all.isCompleted());
        c.setResult(3);
        // With a single error, whenAll reports that exception itself.
        assertSame(first, all.getError());

        // Two errors are wrapped in one AggregateException that holds both.
        Task two = Task.whenAll(Arrays.asList(Task.forError(new Exception("x")), Task.forError(new Exception("y")), Task.forResult(0)));
        assertTrue(two.getError() instanceof AggregateException);
        assertEquals(2, ((AggregateException) two.getError()).errors.size());
        // A cancelled input with no errors makes the combined task cancelled.
        assertTrue(Task.whenAll(Arrays.asList(Task.forResult(0), Task.cancelledTask())).isCancelled());
    }

    @Test
    public void continueWhileRunsUntilThePredicateIsFalse() throws Exception {
        AtomicInteger count = new AtomicInteger();
        // The loop ends once the predicate sees the counter reach 5.
        Task loop = Task.forResult(null).continueWhile(() -> count.get() < 5, t -> {
            count.incrementAndGet();
            return null;
        }, executor);
        await(loop);
        assertEquals(5, count.get());
    }

    @Test
    public void pollMessagesStopAndFinishThePoller() {
        AtomicInteger finished = new AtomicInteger();
        // requestStop only stops the poller, while requestFinish also calls the finish callback
        // once; both take effect only when the main looper runs the posted message.
        Poller poller = new Poller(finished::incrementAndGet);
        poller.requestStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(poller.isRunning());
        assertEquals(0, finished.get());
        poller.setRunning(true);
        poller.requestFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(poller.isRunning());
        assertEquals(1, finished.get());
    }
}
