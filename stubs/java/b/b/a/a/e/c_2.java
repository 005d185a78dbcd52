// Stand-in for Play services' OnCompleteListener (obfuscated name c_2).
package b.b.a.a.e;

public interface c_2<TResult> {
    /** onComplete */
    void a(h<TResult> task);
}
