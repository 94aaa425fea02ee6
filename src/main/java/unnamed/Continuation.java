package unnamed;

/** A step run after a task completes; what it throws becomes the next task's error. */
public interface Continuation {
    Object then(Task task) throws Exception;
}
