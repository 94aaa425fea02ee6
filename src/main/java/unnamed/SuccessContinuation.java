/*
 * Continuation that turns a faulted or cancelled task into a new task with the same error or a
 * cancelled task. For any other completed task it returns completedTask.continueWith applied to
 * the stored continuation.
 */
package unnamed;

class SuccessContinuation implements Continuation {

    final Task task;
    final Continuation continuation;

    SuccessContinuation(Task task, Continuation continuation) {
        this.task = task;
        this.continuation = continuation;
    }

    @Override
    public Object then(Task task) {
        return chainContinuation(task);
    }

    public Task chainContinuation(Task completedTask) {
        if (completedTask.isFaulted()) {
            return Task.forError(completedTask.getError());
        }
        if (completedTask.isCancelled()) {
            return Task.cancelledTask();
        }
        return completedTask.continueWith(continuation);
    }

} // SuccessContinuation
