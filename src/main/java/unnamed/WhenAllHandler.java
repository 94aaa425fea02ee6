/*
 * Continuation shared by a group of tasks. It records each task's error or cancellation and
 * settles one completion source when the shared remaining counter reaches zero. Errors take
 * precedence over cancellation: a single error passes on as is, several are wrapped in an
 * AggregateException, a cancellation with no errors cancels the source, and otherwise the result
 * is null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class WhenAllHandler implements Continuation {

    final Object lock;
    final ArrayList errors;
    final AtomicBoolean cancelled;
    final AtomicInteger remaining;
    final TaskCompletionSource completionSource;

    WhenAllHandler(Object lock, ArrayList errors, AtomicBoolean cancelled,
                   AtomicInteger remaining, TaskCompletionSource completionSource) {
        this.lock = lock;
        this.errors = errors;
        this.cancelled = cancelled;
        this.remaining = remaining;
        this.completionSource = completionSource;
    }

    @Override
    public Object then(Task task) {
        return onComplete(task);
    }

    public Void onComplete(Task task) {
        if (task.isFaulted()) {
            synchronized (lock) {
                errors.add(task.getError());
            }
        }
        if (task.isCancelled()) {
            cancelled.set(true);
        }
        // Only the call that brings remaining to zero settles the source, so the counter must
        // start at the number of tasks watched.
        if (remaining.decrementAndGet() == 0) {
            if (errors.size() != 0) {
                if (errors.size() == 1) {
                    completionSource.setError((Exception)errors.get(0));
                }
                else {
                    Throwable[] exceptions = (Throwable[]) errors.toArray(new Throwable[errors.size()]);
                    // Three failures give an AggregateException with the message There were 3
                    // exceptions.
                    AggregateException aggregate = new AggregateException(String.format("There were %d exceptions.", errors.size()), exceptions);
                    completionSource.setError(aggregate);
                }
            }
            else if (cancelled.get()) {
                completionSource.setCancelled();
            }
            else {
                completionSource.setResult(null);
            }
        }
        return null;
    }

}
