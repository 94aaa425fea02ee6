/*
 * Completes one Task at most once, as cancelled, with a result or with an error. Each trySet
 * method checks and sets the task's fields under task.lock, wakes threads waiting on that lock,
 * and runs the task's continuations. If the task was already complete, it returns false and
 * changes nothing. The set methods turn that false into an IllegalStateException.
 */
package unnamed;

public class TaskCompletionSource {

    final Task task;

    TaskCompletionSource(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public boolean trySetCancelled() {
        synchronized (task.lock) {
            if (task.complete) return false;

            task.complete = true;
            task.cancelled = true;
            task.lock.notifyAll();

            // Continuations run on the completing thread while task.lock is still held.
            task.runContinuations();
        }
        return true;
    }

    public boolean trySetResult(Object result) {
        synchronized (task.lock) {
            if (task.complete) return false;

            task.complete = true;
            task.result = result;
            task.lock.notifyAll();

            task.runContinuations();
        }
        return true;
    }

    public boolean trySetError(Exception error) {
        synchronized (task.lock) {
            if (task.complete) return false;

            task.complete = true;
            task.error = error;
            task.lock.notifyAll();

            task.runContinuations();
        }
        return true;
    }

    public void setCancelled() {
        if (!trySetCancelled()) {
            throw new IllegalStateException("Cannot cancel a completed task.");
        }
    }

    public void setResult(Object result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Cannot set the result of a completed task.");
        }
    }

    public void setError(Exception error) {
        if (!trySetError(error)) {
            throw new IllegalStateException("Cannot set the error on a completed task.");
        }
    }

}
