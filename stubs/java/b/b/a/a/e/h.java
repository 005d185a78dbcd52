// Stand-in for Play services' Task (obfuscated name h): a completed call's result or failure;
// listeners hear it through the main looper.
package b.b.a.a.e;

import android.os.Handler;
import android.os.Looper;

public class h<TResult> {
    private final TResult result;
    private final Exception exception;

    public h(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** addOnCompleteListener */
    public h<TResult> a(final c_2<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(this));
        return this;
    }

    /** isSuccessful */
    public boolean e() {
        return exception == null;
    }

    /** getException */
    public Exception a() {
        return exception;
    }

    /** getResult */
    public TResult b() {
        return result;
    }
}
