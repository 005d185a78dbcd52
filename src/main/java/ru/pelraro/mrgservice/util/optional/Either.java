/*
 * Holds exactly one non-null value, either on the left or on the right. The constructor rejects
 * the cases where both are null or both are non-null. Equality, hashing and toString all use the
 * held value and ignore which side it sits on.
 */
package ru.pelraro.mrgservice.util.optional;

import java.util.NoSuchElementException;

public class Either<T, U> {
    private T left;
    private U right;

    protected Either(T value1, U value2) {
        // When both arguments are null, checkNotNull throws IllegalArgumentException.
        if (value1 == null) {
            Preconditions.checkNotNull(value2);
            this.right = value2;
        } else if (value2 != null) {
            throw new IllegalArgumentException("Both of 'value1' and 'value2' are not null. One must be null.");
        } else {
            Preconditions.checkNotNull(value1);
            this.left = value1;
        }
    }

    public T getLeft() {
        if (!isLeft()) {
            throw new NoSuchElementException();
        } else {
            return left;
        }
    }

    public boolean isLeft() {
        return left != null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Either)) {
            return false;
        }

        // The held values are compared across sides, so a left "a" equals a right "a".
        return (isLeft() ?
                (!((Either) other).isLeft() ? left.equals(((Either) other).right)
                        : left.equals(((Either) other).left))
                : (!((Either) other).isLeft() ? right.equals(((Either) other).right)
                : right.equals(((Either) other).left)));
    }

    @Override
    public int hashCode() {
        return (isLeft() ? left : right).hashCode();
    }

    @Override
    public String toString() {
        return (isLeft() ? left : right).toString();
    }
}
