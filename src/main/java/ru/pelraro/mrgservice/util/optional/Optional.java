/*
 * An Optional built on Either: a present value sits on the left, and absence is marked by the
 * single Absent instance on the right.
 */
package ru.pelraro.mrgservice.util.optional;

public class Optional<T> extends Either<T, Optional.Absent> {

    private static final Optional<?> EMPTY = new Optional(null, Absent.ABSENT);

    protected Optional(T value, Absent absent) {
        super(value, absent);
    }

    /**
     * Passing null here leaves both sides null, so the Either constructor throws
     * IllegalArgumentException.
     */
    public static <T> Optional<T> of(T value) {
        return new Optional<>(value, null);
    }

    public static <T> Optional<T> ofNullable(T value) {
        if (value == null) {
            return empty();
        } else {
            return of(value);
        }
    }

    public static <T> Optional<T> empty() {
        // The single EMPTY instance is returned through an unchecked cast; it holds no T value.
        return (Optional<T>) EMPTY;
    }

    /**
     * Calling this on an empty Optional throws NoSuchElementException.
     */
    public T get() {
        return getLeft();
    }

    public boolean isPresent() {
        return isLeft();
    }

    public final static class Absent {
        private final static Absent ABSENT = new Absent();

        private Absent() {
        }
    }
}
