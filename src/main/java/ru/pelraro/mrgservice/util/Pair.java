/*
 * Immutable pair whose equality and hash follow both elements, so it can serve as a map key or set
 * element.
 */
package ru.pelraro.mrgservice.util;

/**
 * Holder for 2 generic values
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private boolean objectEquals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        // Raw cast: type arguments are erased, so Pair<String,Integer>("a", 1) equals
        // Pair<Object,Object>("a", 1).
        Pair p = (Pair) o;
        return objectEquals(p.first, first) && objectEquals(p.second, second);
    }

    @Override
    public int hashCode() {
        // XOR of both hashes, with null counting as 0, so a pair and its swap hash alike: (a, b)
        // and (b, a) collide.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        // Elements are joined with a single space. So ("a b", null) prints Pair{a b null}, which
        // can't be told apart from ("a", "b null").
        return "Pair{" + first + " " + second + "}";
    }
}
