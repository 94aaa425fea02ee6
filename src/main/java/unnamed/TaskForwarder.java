/*
 * Continuation that copies a finished task's outcome onto the completion source of the
 * ContinuationRunner that created it, then returns null.
 */
package unnamed;

class TaskForwarder implements Continuation {

    final ContinuationRunner runner;

    TaskForwarder(ContinuationRunner runner) {
        this.runner = runner;
    }

    @Override
    public Object then(Task task) {
        return complete(task);
    }

    public Void complete(Task task) {
        // Cancellation is checked first, then fault, and any other outcome passes its result on.
        if (task.isCancelled()) {
            runner.completionSource.setCancelled();
        }
        else if (task.isFaulted()) {
            runner.completionSource.setError(task.getError());
        }
        else {
            runner.completionSource.setResult(task.getResult());
        }
        return null;
    }

}
