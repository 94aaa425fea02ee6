/*
 * Continuation that turns a faulted or cancelled task into a new task with the same error or a
 * cancelled task. For any other completed task it returns completedTask.continueWithTask applied
 * to the stored continuation.
 */
package unnamed;

class TaskChainContinuation implements Continuation {

    final Task task;
    final Continuation continuation;

    TaskChainContinuation(Task task, Continuation continuation) {
        this.task = task;
        this.continuation = continuation;
    }

    @Override
    public Object then(Task task) {
        return chainTask(task);
    }

    public Task chainTask(Task completedTask) {
        if (completedTask.isFaulted()) {
            return Task.forError(completedTask.getError());
        }
        if (completedTask.isCancelled()) {
            return Task.cancelledTask();
        }
        return completedTask.continueWithTask(continuation);
    }

} // TaskChainContinuation
