/*
 * Runnable that calls a Callable and completes the held TaskCompletionSource with its return
 * value, or with the exception it throws, on whichever thread runs it.
 */
package unnamed;

import java.util.concurrent.Callable;

final class CallableRunner implements Runnable {

    final TaskCompletionSource completionSource;
    final Callable callable;

    CallableRunner(TaskCompletionSource completionSource, Callable callable) {
        this.completionSource = completionSource;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            completionSource.setResult(callable.call());
        }
        catch (Exception e) {
            completionSource.setError(e);
        }
    }

}
