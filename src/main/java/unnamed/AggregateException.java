package unnamed;

import java.util.Arrays;
import java.util.List;

/** The error of a group of tasks of which two or more failed. */
public class AggregateException extends Exception {
    final List<Throwable> errors;

    public AggregateException(String message, Throwable[] errors) {
        super(message, errors.length > 0 ? errors[0] : null);
        this.errors = Arrays.asList(errors);
    }
}
