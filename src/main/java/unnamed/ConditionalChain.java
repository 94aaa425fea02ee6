/*
 * Continuation for one conditional step that builds its chain off Task.forResult(null). When the
 * predicate returns true, it chains the held continuation and then the continuation supplied by
 * taskFactory, both with onSuccessTask on the given executor. When the predicate returns false, it
 * returns that starting task alone. Both then and evaluate act on the predicate's outcome and not
 * on the task passed in.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

class ConditionalChain implements Continuation {

    final Task task;
    final Callable predicate;
    final Continuation continuation;
    final Executor executor;
    final ContinuationSupplier taskFactory;

    ConditionalChain(Task task, Callable predicate, Continuation continuation,
                     Executor executor, ContinuationSupplier taskFactory) {
        this.task = task;
        this.predicate = predicate;
        this.continuation = continuation;
        this.executor = executor;
        this.taskFactory = taskFactory;
    }

    @Override
    public Object then(Task task) {
        return evaluate(task);
    }

    public Task evaluate(Task task) {
        try {
            // A null Boolean from the predicate fails on unboxing with NullPointerException, which
            // the catch rethrows unchanged like any other throwable.
            if ((Boolean) predicate.call()) {
                // taskFactory.get() runs on every true pass while the chain is being built, before
                // either continuation runs.
                return Task.forResult(null)
                           .onSuccessTask(continuation, executor)
                           .onSuccessTask((Continuation) taskFactory.get(), executor);
            }
            return Task.forResult(null);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the predicate's checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

} // ConditionalChain
