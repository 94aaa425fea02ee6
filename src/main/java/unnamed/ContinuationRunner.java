/*
 * Runnable that applies a continuation returning a Task. A null task completes the source with
 * null; otherwise the source is settled later from that task's outcome through a TaskForwarder.
 * Exceptions from the continuation become the source's error.
 */
package unnamed;

final class ContinuationRunner implements Runnable {

    final Continuation continuation;
    final Task task;
    final TaskCompletionSource completionSource;

    ContinuationRunner(Continuation continuation, Task task, TaskCompletionSource completionSource) {
        this.continuation = continuation;
        this.task = task;
        this.completionSource = completionSource;
    }

    @Override
    public void run() {
        try {
            // A non-Task result fails this cast with ClassCastException, which the catch turns
            // into the source's error.
            Task nextTask = (Task) continuation.then(task);
            if (nextTask == null) {
                completionSource.setResult(null);
            }
            else {
                nextTask.continueWith(new TaskForwarder(this));
            }
        }
        catch (Exception e) {
            completionSource.setError(e);
        }
    }

}
