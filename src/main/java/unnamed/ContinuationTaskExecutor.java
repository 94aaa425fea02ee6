/*
 * Continuation that, when the task it follows finishes, hands that finished task, the stored
 * continuation, the completion source and the executor to Task.completeAfterTask, and then returns
 * null. Both then and onComplete act on the task passed in.
 */
package unnamed;

import java.util.concurrent.Executor;

class ContinuationTaskExecutor implements Continuation {

    final Task task;
    final TaskCompletionSource completionSource;
    final Continuation continuation;
    final Executor executor;

    ContinuationTaskExecutor(Task task, TaskCompletionSource completionSource, Continuation continuation,
                             Executor executor) {
        this.task = task;
        this.completionSource = completionSource;
        this.continuation = continuation;
        this.executor = executor;
    }

    @Override
    public Object then(Task task) {
        return onComplete(task);
    }

    public Void onComplete(Task completedTask) {
        Task.completeAfterTask(completionSource, continuation, completedTask, executor);
        return null;
    }

} // ContinuationTaskExecutor
