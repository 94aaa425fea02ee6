package unnamed;

/** Gives continueWhile's loop its next continuation. */
public interface ContinuationSupplier {
    Object get();
}
