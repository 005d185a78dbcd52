/*
 * Throws IllegalArgumentException when the value is null, naming it in the message if a name is
 * given, and otherwise returns the value unchanged.
 */
package ru.pelraro.mrgservice.util.optional;

public class Preconditions {

    public static <T> T checkNotNull(T value) {
        return checkNotNull(value, null);
    }

    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            if (name == null) {
                throw new IllegalArgumentException("The value is null");
            } else {
                throw new IllegalArgumentException("'" + name + "' is null");
            }
        }
        return value;
    }
}
