/*
 * Runnable that applies a continuation to a task and settles the completion source with the value
 * the continuation returns, or with the exception it throws.
 */
package unnamed;

final class ContinuationCallRunner implements Runnable {

    final Continuation     continuation;
    final Task             task;
    final TaskCompletionSource completionSource;

    ContinuationCallRunner(Continuation continuation, Task task, TaskCompletionSource completionSource) {
        this.continuation = continuation;
        this.task = task;
        this.completionSource = completionSource;
    }

    @Override
    public void run() {
        try {
            Object result = continuation.then(task);
            completionSource.setResult(result);
        }
        catch (Exception e) {
            completionSource.setError(e);
        }
    }

}
