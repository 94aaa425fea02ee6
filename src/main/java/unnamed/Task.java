/*
 * Holds a result that completes once and chains continuations after it. A Task is only made
 * through create, which wraps it in a TaskCompletionSource. That source sets the result, error or
 * cancellation and then calls runContinuations. continueWith and continueWithTask either queue a
 * wrapper or, when the task is already complete, schedule the continuation at once; onSuccess,
 * onSuccessTask, continueWhile and whenAll build on these two. The lock field guards the state the
 * source writes and the getters read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The result of work that completes once, with a result, an error or a cancellation, through its
 * TaskCompletionSource. Continuations run after it on an executor (by default at once, on the
 * completing thread).
 */
public class Task {
    /**
     * Runs each command at once on the calling thread, so a continuation added to a complete task
     * runs inside continueWith before it returns.
     */
    static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    final Object lock = new Object();
    boolean complete;
    boolean cancelled;
    Object result;
    Exception error;
    /**
     * Pending continuations; set to null once they have run, so only calls made before completion
     * add here.
     */
    private List<Continuation> continuations = new ArrayList<Continuation>();

    Task() {}

    public static TaskCompletionSource create() {
        return new TaskCompletionSource(new Task());
    }

    public boolean isCompleted() {
        synchronized (lock) { return complete; }
    }

    public boolean isCancelled() {
        synchronized (lock) { return cancelled; }
    }

    public boolean isFaulted() {
        synchronized (lock) { return error != null; }
    }

    public Object getResult() {
        synchronized (lock) { return result; }
    }

    public Exception getError() {
        synchronized (lock) { return error; }
    }

    public static Task forResult(Object value) {
        TaskCompletionSource source = create();
        source.setResult(value);
        return source.getTask();
    }

    public static Task forError(Exception error) {
        TaskCompletionSource source = create();
        source.setError(error);
        return source.getTask();
    }

    public static Task cancelledTask() {
        TaskCompletionSource source = create();
        source.setCancelled();
        return source.getTask();
    }

    /** Runs the callable on the executor; its value or exception completes the task. */
    public static Task call(Callable callable, Executor executor) {
        TaskCompletionSource source = create();
        executor.execute(new CallableRunner(source, callable));
        return source.getTask();
    }

    /** Completes after every task has; one error passes through, two or more are aggregated. */
    public static Task whenAll(Collection<Task> tasks) {
        // An empty collection completes at once with a null result.
        if (tasks.isEmpty()) return forResult(null);
        TaskCompletionSource source = create();
        // The counter starts at the number of tasks, and one handler is shared by all of them.
        WhenAllHandler handler = new WhenAllHandler(new Object(), new ArrayList(), new AtomicBoolean(false), new AtomicInteger(tasks.size()), source);
        for (Task task : tasks) task.continueWith(handler);
        return source.getTask();
    }

    public Task continueWith(Continuation continuation) {
        return continueWith(continuation, IMMEDIATE);
    }

    public Task continueWith(Continuation continuation, Executor executor) {
        TaskCompletionSource source = create();
        boolean done;
        // Checking complete and queueing under one lock means a continuation is either queued
        // before runContinuations takes the list or sees complete and is scheduled right away.
        synchronized (lock) {
            done = complete;
            if (!done) continuations.add(new ContinuationExecutor(this, source, continuation, executor));
        }
        // The already-complete case runs outside the lock, so a continuation that calls back into
        // this task does not run while holding it.
        if (done) completeImmediately(source, continuation, this, executor);
        return source.getTask();
    }

    public Task continueWithTask(Continuation continuation) {
        return continueWithTask(continuation, IMMEDIATE);
    }

    /** Like continueWith, but the continuation returns a task that this one's result follows. */
    public Task continueWithTask(Continuation continuation, Executor executor) {
        TaskCompletionSource source = create();
        boolean done;
        synchronized (lock) {
            done = complete;
            if (!done) continuations.add(new ContinuationTaskExecutor(this, source, continuation, executor));
        }
        if (done) completeAfterTask(source, continuation, this, executor);
        return source.getTask();
    }

    public Task onSuccess(Continuation continuation) {
        return onSuccess(continuation, IMMEDIATE);
    }

    public Task onSuccess(Continuation continuation, Executor executor) {
        return continueWithTask(new SuccessContinuation(this, continuation), executor);
    }

    public Task onSuccessTask(Continuation continuation) {
        return onSuccessTask(continuation, IMMEDIATE);
    }

    public Task onSuccessTask(Continuation continuation, Executor executor) {
        return continueWithTask(new TaskChainContinuation(this, continuation), executor);
    }

    /** After this task, runs continuation again and again while predicate answers true. */
    public Task continueWhile(Callable predicate, Continuation continuation, Executor executor) {
        // A one-element array lets the supplier hand back the chain itself, which cannot be named
        // inside its own constructor call.
        final ConditionalChain[] loop = new ConditionalChain[1];
        loop[0] = new ConditionalChain(this, predicate, continuation, executor, new ContinuationSupplier() {
            @Override
            public Object get() {
                return loop[0];
            }
        });
        return continueWithTask(loop[0], executor);
    }

    static void completeImmediately(TaskCompletionSource source, Continuation continuation, Task task, Executor executor) {
        executor.execute(new ContinuationCallRunner(continuation, task, source));
    }

    static void completeAfterTask(TaskCompletionSource source, Continuation continuation, Task task, Executor executor) {
        executor.execute(new ContinuationRunner(continuation, task, source));
    }

    /** Called by the completion source, holding lock, once the task is complete. */
    void runContinuations() {
        List<Continuation> waiting = continuations;
        // Clearing the field before the loop leaves the taken list as the only copy being run.
        continuations = null;
        for (Continuation continuation : waiting) {
            try {
                continuation.then(this);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped in RuntimeException because this method declares
                // none. The first failure ends the loop, so later continuations in the list do not
                // run.
                throw new RuntimeException(e);
            }
        }
    }
}
